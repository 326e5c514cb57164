/*
 * Serves a song's audio file and artwork over plain HTTP on the device's own address, so a cast
 * receiver can fetch them by URL. The constructor fixes the host. start() binds a server socket on
 * the first free port from 28765 and runs a listener thread that hands each accepted connection to
 * a RequestHandler on its own thread. stop() closes the socket, waits for the listener and
 * releases the wake and Wi-Fi locks. The URL builders and checks read host and port, so they match
 * the running server only after start() has bound it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.draravel.play.model.Album;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CastHelper {

    private ServerSocket serverSocket;
    private final MusicService service;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private final String host;

    /**
     * First port tried. start() raises it by one after each failed bind, so the value the URL
     * methods read is the bound port only once start() has run.
     */
    private int port = 28765;

    private Thread listenerThread;

    @SuppressLint("DefaultLocale")
    public CastHelper(MusicService service) {
        this.service = service;

        // The "castHost" setting names the host instead of the Wi-Fi address.
        String castHost = PreferenceManager.getDefaultSharedPreferences(service).getString("castHost", null);
        // A stored value skips the Wi-Fi lookup entirely, so neither exception below can be thrown
        // in that case.
        if (castHost != null) {
            host = castHost;
            return;
        }

        WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Both failures throw from the constructor, so no CastHelper exists without a host.
        if (wifiInfo == null) {
            throw new IllegalArgumentException("Can not get wifi info.");
        }

        int ipAddress = wifiInfo.getIpAddress();

        if (ipAddress == 0) {
            throw new IllegalArgumentException("No IP address found. Only IPv4 supported.");
        }

        // The lowest byte becomes the first octet: 0x0100A8C0 gives 0xC0, 0xA8, 0x00, 0x01, that
        // is 192.168.0.1.
        host = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }

    /**
     * The id is percent-encoded here, decoded again by readRequestUri, and recovered by serve as
     * the text after the last slash.
     */
    public String getMusicUrl(String songId) {
        return "http://" + host + ":" + port + "/music/" + Uri.encode(songId);
    }

    public String getArtworkUrl(String songId) {
        return "http://" + host + ":" + port + "/artwork/" + Uri.encode(songId);
    }

    public void start() {
        // The loop ends only when a bind succeeds, trying each port from the current value upward.
        while (true) {
            try {
                serverSocket = new ServerSocket(port);
                break;
            } catch (IOException e) {
                port++;
            }
        }

        listenerThread = new Thread(new Runnable() {

            // Touched only by the listener thread; it numbers the handler threads for their names.
            private long connectionCount = 0;

            public void run() {
                try {
                    // accept blocks until a client connects. When stop() closes the socket, accept
                    // throws and the empty catch below ends the thread.
                    while (!serverSocket.isClosed()) {
                        // The handler starts its own thread in its constructor, so the loop
                        // returns to accept at once.
                        new RequestHandler(serverSocket.accept(), connectionCount++);
                    }
                } catch (IOException ioe) {
                }
            }
        }, "Music Server Listener");

        // As a daemon, the listener does not keep the process alive on its own.
        listenerThread.setDaemon(true);
        listenerThread.start();

        // Let the work could be performed at background
        PowerManager powerMgr = (PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, service.getPackageName());
        // Acquired on each start(). stop() releases it and clears the field.
        wakeLock.acquire();

        // Let the work could be performed when the screen is off
        WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, service.getPackageName());
        wifiLock.acquire();
    }

    /**
     * Each step has its own try, so a failure in one still lets the later ones run.
     */
    public void stop() {
        try {
            if (serverSocket != null) {
                // Closing the socket makes the blocked accept fail, which is what lets the join
                // below return.
                serverSocket.close();
            }
        } catch (Throwable t) {
        }

        try {
            if (listenerThread != null) {
                // Only the listener is joined. Request threads still running are daemons and end
                // on their own.
                listenerThread.join();
            }
        } catch (InterruptedException e) {
        }

        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            // Clearing the field makes a second stop() skip the release.
            wakeLock = null;
        } catch (Exception e) {

        }

        try {
            if (wifiLock != null) {
                wifiLock.release();
            }
            wifiLock = null;
        } catch (Exception e) {

        }
    }

    /**
     * Prefix match on scheme, host and current port, so any path on this server counts; null gives
     * false.
     */
    public boolean isServerUrl(String url) {
        return url != null && url.startsWith("http://" + host + ":" + port);
    }

    /**
     * False when an image of the metadata points at this host on another port, that is at a server
     * started before this one.
     */
    public boolean isMetadataReady(MediaMetadata metadata) {
        for (WebImage image : metadata.getImages()) {
            String url = image.getUrl().toString();
            // An image on this host under another port is stale, e.g. :28765/artwork/7 while
            // serving on 28766. Images on other hosts never block readiness, and metadata with no
            // images is ready.
            if (url.startsWith("http://" + host + ":") && !isServerUrl(url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holder that sendResponse2 turns into a status line, headers and up to contentLength bytes of
     * data. sendResponse2 also closes data.
     */
    public class Response {
        public String status;
        public String mimeType;
        public InputStream data;
        public long contentLength;
        public Map<String, String> headers = new HashMap<String, String>();
        public String message;
        public Exception exception;

        /**
         * The caller supplies the byte count, and sendResponse2 sends no more than that many
         * bytes.
         */
        public Response(String status, String mimeType, InputStream data, long len) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.contentLength = len;
        }

        public Response(String status, String mimeType, String message) {
            this(status, mimeType, message, null);
        }

        public Response(String status, String mimeType, String message, Exception exception) {
            this.status = status;
            this.mimeType = mimeType;
            this.message = message;
            this.exception = exception;
            // The body is the message in the platform default charset, and the length counts
            // bytes, not characters. An empty message gives an empty body of length 0. A null one
            // leaves data null, so no body is written.
            if (message != null) {
                this.data = new ByteArrayInputStream(message.getBytes());
                this.contentLength = message.getBytes().length;
            }
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    /**
     * Handles one accepted connection: the constructor starts a daemon thread named with the
     * listener's id, and run reads the request, serves it and closes the socket.
     */
    class RequestHandler implements Runnable {
        private String name;
        private Socket socket;

        RequestHandler(Socket s, long id) {
            socket = s;
            name = "Music Server Request Processor (#" + id + ")";
            // Because the thread starts from the constructor, the listener needs only to construct
            // the object.
            Thread worker = new Thread(this, name);
            worker.setDaemon(true);
            worker.start();
        }

        private Response notFoundResponse() {
            return new Response("404 Not Found", "text/plain", "Error 404, file not found.");
        }

        private Response bitmapResponse(Bitmap bitmap) {
            Response r = null;
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The whole PNG is built in memory first, which gives the exact Content-Length
                // before anything is sent.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] data = stream.toByteArray();
                InputStream in = new ByteArrayInputStream(data);
                r = new Response("200 OK", "image/png", in, data.length);
                r.addHeader("Content-Length", data.length + "");
            } catch (Exception e) {
                AppLog.logException(e);
                r = notFoundResponse();
            }

            return r;
        }

        /**
         * Tries sources in order: the loader's bitmap, the album's art path, the stored cover
         * path, a remote http URL sent as a 301 redirect, then the bundled default image. A song
         * with no album goes straight to the default.
         */
        private Response artworkResponse(String uri, Song song, Map<String, String> header) {
            // Try the artwork loader's bitmap first
            ArtworkLoader artworkLoader = service.getAlbumArtLoader();
            if (artworkLoader != null) {
                Bitmap bitmap = artworkLoader.getSongBitmap(song);
                if (bitmap != null) {
                    return bitmapResponse(bitmap);
                }
            }

            // Try the album's own cover
            Album album = MediaLibrary.albumOfSong(service, song);
            if (album == null) {
                return defaultArtworkResponse();
            }

            if (album.albumArt != null) {
                return fileResponse(uri, album.albumArt, header);
            }

            // Try the stored cover path
            String path = ArtworkLoader.getAlbumCoverPath(album);

            if (path != null) {
                return fileResponse(uri, path, header);
            }

            // Try a remote artwork URL
            if (artworkLoader != null) {
                String url = artworkLoader.findAlbumArtUrl(album, true);

                // Only URLs starting with http are redirected; anything else falls through to the
                // default cover.
                if (url != null && url.startsWith("http")) {
                    Response response = new Response("301 Moved Permanently", "text/html", "<html><body>Redirected: <a href=\"" + url + "\">" + url + "</a></body></html>");
                    response.addHeader("Location", url);
                    return response;
                }
            }

            // At last, return the default cover
            return defaultArtworkResponse();
        }

        /**
         * Serves a file with byte-range, If-Range and If-None-Match handling. A missing file gives
         * 404, and an IOException while opening or skipping gives 403.
         */
        private Response fileResponse(String uri, String cover, Map<String, String> header) {
            Response r = null;
            File file = new File(cover);
            if (!file.exists()) {
                r = notFoundResponse();
            } else {
                String mime = AppUtils.getMimeType(cover, "application/octet-stream");
                String rangeHeader = null;
                long startFrom = 0;
                long endAt = -1;
                // readRequestUri lowercased the header names, so lookups here use lowercase keys.
                String range = header.get("range");

                if (range != null) {
                    rangeHeader = range;
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        // Only the start-end form with a non-empty start is parsed. For bytes=200-
                        // the start parses to 200 and the empty end throws, leaving endAt at -1.
                        // For bytes=-500, minus is 0, so startFrom stays 0 and endAt -1.
                        if (minus > 0) {
                            try {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                }

                // Built from path, modification time and length, so the tag changes when the file
                // is rewritten or resized and stays the same otherwise.
                String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

                String ifRange = header.get("if-range");
                // A missing If-Range lets a range apply. A mismatched one sends the request to the
                // full-response branches.
                boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));

                String ifNoneMatch = header.get("if-none-match");
                boolean headerIfNoneMatchPresentAndMatching = (ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag)));

                // Change return code and add Content-Range header when skipping is requested
                long fileLen = file.length();

                try {
                    // Partial path: a range header was sent, If-Range allows it and the start lies
                    // inside the file. A matching If-None-Match still wins with 304.
                    if (headerIfRangeMissingOrMatching && rangeHeader != null && startFrom >= 0 && startFrom < fileLen) {
                        if (headerIfNoneMatchPresentAndMatching) {
                            r = new Response("304 Not Modified", mime, "");
                            r.addHeader("ETag", etag);
                        } else {// existing file
                            // Open-ended or overlong range: serve up to the end of the file
                            if (endAt < 0 || endAt >= fileLen) {
                                // For a 1000-byte file and bytes=200-, endAt becomes 999, newLen
                                // 800 and Content-Range bytes 200-999/1000.
                                endAt = fileLen - 1;
                            }

                            long newLen = endAt - startFrom + 1;
                            // An end before the start, such as bytes=500-100, gives -399, which is
                            // clamped to 0, so no body bytes are sent.
                            if (newLen < 0) {
                                newLen = 0;
                            }

                            FileInputStream fis = new FileInputStream(file);
                            if (startFrom > 0) {
                                // Positions the stream at the range start, so sendResponse2 reads
                                // newLen bytes from there.
                                fis.skip(startFrom);
                            }

                            r = new Response("206 Partial Content", mime, fis, newLen);
                            r.addHeader("Accept-Ranges", "bytes");
                            r.addHeader("Content-Length", newLen + "");
                            String contentRange = "bytes " + startFrom + "-" + endAt + "/" + fileLen;

                            if (AppLog.debugEnabled) {
                                AppLog.logInfo("Response URI: " + uri + " range: " + contentRange + " mime: " + mime, new Object[0]);
                            }

                            r.addHeader("Content-Range", contentRange);
                            r.addHeader("ETag", etag);
                        }
                    } else {
                        // A start at or past the end, e.g. bytes=1000- on a 1000-byte file, is
                        // answered 416 with the total size.
                        if (headerIfRangeMissingOrMatching && rangeHeader != null && startFrom >= fileLen) {
                            r = new Response("416 Requested Range Not Satisfiable", "text/plain", "");
                            r.addHeader("Content-Range", "bytes */" + fileLen);
                            r.addHeader("ETag", etag);
                        } else {
                            // With no range, a matching If-None-Match means the client's copy is
                            // current.
                            if (rangeHeader == null && headerIfNoneMatchPresentAndMatching) {
                                r = new Response("304 Not Modified", mime, "");
                                r.addHeader("ETag", etag);
                            } else {
                                // A range refused by If-Range can still be answered 304 when
                                // If-None-Match matches.
                                if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                                    r = new Response("304 Not Modified", mime, "");
                                    r.addHeader("ETag", etag);
                                } else {
                                    // Every other case streams the whole file with its full
                                    // length.
                                    r = new Response("200 OK", mime, new FileInputStream(file), fileLen);

                                    if (AppLog.debugEnabled) {
                                        AppLog.logInfo("Response URI: " + uri + " length: " + fileLen, new Object[0]);
                                    }

                                    r.addHeader("Content-Length", fileLen + "");
                                    r.addHeader("ETag", etag);
                                }
                            }
                        }
                    }
                } catch (IOException ioe) {
                    r = new Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed.", ioe);
                }
            }
            return r;
        }

        private Response serve(String uri, Map<String, String> header) {
            if (AppLog.debugEnabled) {
                AppLog.logInfo("Requesting URI:" + uri + " with header: " + header, new Object[0]);
            }

            // The id is the text after the last slash, so /music/42 and /artwork/42 both look up
            // 42. The prefix then picks the kind of response, and an unknown song or prefix gives
            // 404.
            int index = uri.lastIndexOf('/');
            String songId = index >= 0 ? uri.substring(index + 1) : uri;

            Song song = service.getSong(songId);
            if (song != null) {
                if (uri.startsWith("/music/")) {
                    return fileResponse(uri, song.path, header);
                }

                if (uri.startsWith("/artwork/")) {
                    return artworkResponse(uri, song, header);
                }
            }

            return notFoundResponse();
        }

        /**
         * Returns the decoded URI, or null when the buffer is empty or no URI token precedes the
         * protocol. Header lines go into headers only for HTTP/1.x. Errors are sent by sendError,
         * whose InterruptedException aborts the handler.
         */
        private String readRequestUri(BufferedReader in, Map<String, String> headers) throws InterruptedException {
            String uri = null;

            // Read the request line
            try {
                String inLine = in.readLine();

                if (inLine == null) {
                    return uri;
                }

                StringTokenizer st = new StringTokenizer(inLine);
                if (!st.hasMoreTokens()) {
                    // sendError throws, so parsing stops here before nextToken is reached on a
                    // blank line.
                    sendError("400 Bad Request", "BAD REQUEST: Syntax error.");
                }

                String method = st.nextToken();

                if (!st.hasMoreTokens()) {
                    sendError("400 Bad Request", "BAD REQUEST: Missing URI for request: " + method);
                }

                StringBuffer uriBuffer = null;

                String line = null;

                boolean finished = false;

                // Tokens between the method and the HTTP/1. token are joined with single spaces,
                // so GET /music/a b HTTP/1.1 yields /music/a b.
                while (st.hasMoreTokens()) {
                    line = st.nextToken();

                    // check if is the HTTP/1 protocol
                    if (line != null && line.startsWith("HTTP/1.")) {
                        finished = true;
                        break;
                    }

                    if (uriBuffer != null) {
                        line = uriBuffer.toString() + " " + line;
                    }

                    // Rejoin URI parts that were split on whitespace
                    uriBuffer = new StringBuffer(line);
                }

                uri = uriBuffer == null ? null : uriBuffer.toString();

                // If we have uri, decode it
                if (uri != null) {
                    // Decoding comes after joining, so escapes such as %20 become spaces only in
                    // the returned URI.
                    uri = Uri.decode(uri);
                }

                // Read the headers only for HTTP/1.x requests
                if (finished) {
                    line = in.readLine();

                    // Stops at the first blank line or at the end of the buffered bytes. Names are
                    // trimmed and lowercased and values trimmed. Lines without a colon are
                    // skipped, and a repeated name keeps its last value.
                    while (line != null && line.trim().length() > 0) {
                        int p = line.indexOf(':');
                        if (p >= 0) {
                            headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                        }
                        line = in.readLine();
                    }
                }

            } catch (IOException ioe) {
                // Sends a 500, and sendError's exception then ends the handler.
                sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            }

            return uri;
        }

        /**
         * Sends given response to the socket.
         */
        private void sendResponse2(Response response) {
            OutputStream outputStream = null;
            try {
                if (response.status == null) {
                    // The Throwable handler below catches this Error, so a null status sends
                    // nothing and is only logged in debug mode.
                    throw new Error("sendResponse(): Status can't be null.");
                }

                outputStream = socket.getOutputStream();
                PrintWriter writer = new PrintWriter(outputStream);
                // Always answers as HTTP/1.0. Headers follow in HashMap iteration order, not in
                // the order they were added.
                writer.print("HTTP/1.0 " + response.status + " \r\n");

                if (response.mimeType != null) {
                    writer.print("Content-Type: " + response.mimeType + "\r\n");
                }

                if (AppLog.debugEnabled && response.message != null) {
                    AppLog.logError("Error, " + response.status + " : " + response.message, response.exception, new Object[0]);
                }

                if (response.headers != null) {
                    for (String key : response.headers.keySet()) {
                        String value = response.headers.get(key);
                        writer.print(key + ": " + value + "\r\n");
                    }
                }

                writer.print("\r\n");
                writer.flush();

                if (response.data != null) {
                    // Copies at most contentLength bytes in 16 KiB chunks and stops early once the
                    // stream returns no bytes.
                    long pending = response.contentLength;
                    int read;

                    while (pending > 0) {
                        byte[] buff = new byte[1024 * 16];

                        read = response.data.read(buff, 0, (int) Math.min(pending, buff.length));
                        if (read <= 0) {
                            break;
                        }

                        outputStream.write(buff, 0, read);
                        outputStream.flush();

                        pending -= read;
                    }
                }

                outputStream.flush();
            } catch (Throwable ioe) {
                // Couldn't write? No can do.
                if (AppLog.debugEnabled) {
                    AppLog.logError("Error when send response with mime type: " + response.mimeType, ioe, new Object[0]);
                }
            } finally {
                // Closing the socket's output stream also closes the socket, so nothing more can
                // be written on this connection.
                ExtSdUtils.closeQuietly(outputStream, response.data);
            }
        }

        /**
         * Sends error response to the socket.
         */
        private void sendError(String status, String msg) throws InterruptedException {
            // Always throws after sending, so callers use it to abort processing. run catches the
            // InterruptedException and exits quietly.
            sendResponse2(new Response(status, "text/plain", msg, null));
            throw new InterruptedException();
        }

        private Response defaultArtworkResponse() {
            InputStream ins = null;
            try {
                ins = service.getResources().openRawResource(R.drawable.img_widget);

                // The resource size comes from the stream's private mLength field via reflection.
                // If that fails or the length is not positive, the stream is closed and a 404 is
                // returned.
                Field f = AssetManager.AssetInputStream.class.getDeclaredField("mLength");
                f.setAccessible(true);
                long mLength = (Long) f.get(ins);

                if (mLength > 0) {
                    Response r = new Response("200 OK", "image/png", ins, mLength);
                    r.addHeader("Content-Length", mLength + "");
                    return r;
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }

            ExtSdUtils.closeQuietly(ins);
            return notFoundResponse();
        }

        public void run() {
            InputStream inputStream = null;
            try {
                inputStream = socket.getInputStream();
                if (inputStream == null) {
                    return;
                }

                // Read the first 8192 bytes.
                // The full header should fit in here.
                byte[] buf = new byte[8192];
                // A single read of up to 8192 bytes; only what arrives in that call is parsed. An
                // empty read ends the handler without a reply.
                int rlen = inputStream.read(buf, 0, buf.length);
                if (rlen <= 0) {
                    return;
                }

                if (AppLog.debugEnabled) {
                    AppLog.logInfo(name + ": Read input OK", new Object[0]);
                }

                // Create a BufferedReader for parsing the header.
                ByteArrayInputStream hbis = new ByteArrayInputStream(buf, 0, rlen);
                BufferedReader hin = new BufferedReader(new InputStreamReader(hbis));
                Map<String, String> headers = new HashMap<String, String>();

                // A null URI, from an empty request or one with no URI token, ends the handler
                // without a response.
                String uri = readRequestUri(hin, headers);

                if (uri != null) {
                    if (AppLog.debugEnabled) {
                        AppLog.logInfo(name + ": Decode header OK", new Object[0]);
                    }

                    // Ok, now do the serve()
                    Response r = serve(uri, headers);
                    if (r == null) {
                        sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: Serve() returned a null response.");
                    } else {
                        if (AppLog.debugEnabled) {
                            AppLog.logInfo(name + ": Start sending response.", new Object[0]);
                        }

                        sendResponse2(r);

                        if (AppLog.debugEnabled) {
                            AppLog.logInfo(name + ": Finished sending response.", new Object[0]);
                        }
                    }
                }
            } catch (IOException ioe) {
                // Reporting calls sendError, which throws again; that second exception is
                // swallowed.
                try {
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                } catch (Throwable t) {
                }
            } catch (InterruptedException ie) {
                // Thrown by sendError, ignore and exit the thread.
            } catch (Throwable t) {
                try {
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: Exception: " + t.getMessage());
                } catch (Throwable ignored) {
                }
            } finally {
                // Runs on every exit path, including the early returns, so the socket is closed
                // when the handler ends.
                ExtSdUtils.closeQuietly(inputStream);

                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Throwable t) {
                }
            }
        }
    }
}
