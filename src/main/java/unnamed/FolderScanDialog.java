/*
 * Walks storage folders on a background task and hands each audio file that is not already in the
 * library to the platform media scanner. While it runs it shows the folder being read, and it
 * reports when the scanner has finished. The constructor starts connecting to the scanner, and
 * onStart runs the walk through ScanTask. Files found before the connection is ready wait in
 * pendingFiles until onMediaScannerConnected sends them. The walk thread and the scanner callbacks
 * share pendingScans, scanFinished, handedFiles and pendingFiles under the scanner's lock, and
 * whichever of onScanCompleted or onPostExecute sees the count at zero after the walk closes the
 * run through finishScan.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FolderScanDialog extends TitledDialog implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Lowercase extensions, without the dot, that mark a file as audio. getFileExtension
     * lowercases before the lookup, so "Track.MP3" matches "mp3".
     */
    private static final Set<String> SCANNABLE_EXTENSIONS = new HashSet<String>();

    static {
        SCANNABLE_EXTENSIONS.add("mp3");
        SCANNABLE_EXTENSIONS.add("m4a");
        SCANNABLE_EXTENSIONS.add("aac");
        SCANNABLE_EXTENSIONS.add("flac");
        SCANNABLE_EXTENSIONS.add("ogg");
        SCANNABLE_EXTENSIONS.add("wav");
    }

    /**
     * Created on the thread that builds the dialog, so runnables posted to it run on that thread's
     * looper rather than on a scanner callback thread.
     */
    private final Handler handler;
    /**
     * A second root that is walked after external storage; it is skipped when empty.
     */
    private final String startPath;

    /**
     * Paths found while the scanner was not yet connected. Like the counters below, it is guarded
     * by the scanner lock.
     */
    private final List<String> pendingFiles;
    private final MediaScannerConnection scanner;

    /**
     * Set by the dismiss listener. Once it is true the walk stops publishing progress but keeps
     * scanning.
     */
    private boolean dismissed = false;

    /**
     * True once the walk has returned. Together with pendingScans reaching zero, it decides when
     * the run is over.
     */
    private boolean scanFinished = false;
    /**
     * Files handed or queued to the scanner whose onScanCompleted has not yet arrived. It is
     * raised on the walk thread and lowered in the scanner callback.
     */
    private int pendingScans = 0;
    /**
     * Records whether any file was counted at all, so onPostExecute can tell an empty run from one
     * whose callbacks all came early.
     */
    private boolean handedFiles = false;
    private TextView messageView;

    /**
     * Paths already in the library, read at the start of the walk; null means nothing is excluded.
     */
    private Set<String> excludedPaths;

    private final ScanTask scanTask;

    private FolderScanDialog.ScanListener listener;

    public interface ScanListener {
        void onScanComplete();
    }

    public FolderScanDialog(Context context) {
        super(context);
        this.startPath = AppUtils.getStoragePath(context);
        this.pendingFiles = new ArrayList<String>();
        // connect is asynchronous, so the scanner may not be connected yet when the walk starts
        // finding files; that is why pendingFiles exists.
        this.scanner = new MediaScannerConnection(context, this);
        scanner.connect();
        this.scanTask = new ScanTask();
        this.handler = new Handler();

        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });

        // No listener is passed, so this button only closes the dialog. The task keeps running,
        // and the dismiss listener stops the progress updates.
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.run_in_background), (OnClickListener) null);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling with interrupt stops the walk at its next isCancelled check.
                // AsyncTask then calls onCancelled instead of onPostExecute, so finishScan is not
                // reached and the listener is not told.
                scanTask.cancel(true);
            }
        });
    }

    /**
     * Closes a run: it shows the completion toast and disconnects the scanner if it is still
     * connected. When normal is true and a listener is set, it tells the listener on the handler's
     * thread. It is called with the scanner lock held, from either onScanCompleted or
     * onPostExecute.
     */
    private void finishScan(boolean normal) {
        // tell the user the scan is done and release the scanner
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.scan_complete, Toast.LENGTH_LONG).show();
            }
        });


        if (scanner.isConnected()) {
            scanner.disconnect();
        }

        if (normal && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onScanComplete();
                }
            });
        }
    }

    /**
     * Must be set before the run ends; a listener set after finishScan has run is never called.
     */
    public void setListener(FolderScanDialog.ScanListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set the view
        this.setTitle(R.string.rescan_library);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.text_message, null, false);

        TextView title = (TextView) view.findViewById(R.id.text);
        title.setText(R.string.scan_message);

        messageView = (TextView) view.findViewById(R.id.message);
        // Shows the external storage path until the first progress update replaces it with the
        // folder being read.
        messageView.setText(Environment.getExternalStorageDirectory().getPath());

        setView(view);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMediaScannerConnected() {
        // scan the files queued before the connection was made
        synchronized (scanner) {
            // Holding the lock keeps the walk thread from counting or queuing new files while the
            // queued ones are sent. Once isConnected is true, the walk sends files directly
            // instead.
            if (!pendingFiles.isEmpty()) {
                for (int i = 0; i < pendingFiles.size(); i++) {
                    // Rechecked for each file because the connection can be dropped while the loop
                    // runs.
                    if (scanner.isConnected()) {
                        scanner.scanFile(pendingFiles.get(i), null);
                    }
                }
            }
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        synchronized (scanner) {
            // For example, with 3 files handed and the walk finished, the third callback brings
            // the count from 1 to 0 and closes the run. If the walk is still going, the count can
            // touch zero early, and onPostExecute closes the run instead.
            pendingScans--;
            if (pendingScans == 0 && scanFinished) {
                finishScan(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // kick off scan
        if (scanTask.getStatus() != AsyncTask.Status.RUNNING) {
            // onStart can run again when the dialog is shown again, and the status check keeps a
            // running walk from being started twice. The task runs on the app's shared pool rather
            // than on AsyncTask's default serial executor.
            scanTask.executeOnExecutor(ThreadPools.threadPool);
        }

    }

    class ScanTask extends android.os.AsyncTask<Void, String, Void> {
        /**
         * Resolves the parent's canonical path first, then compares the file's canonical path with
         * its absolute one, so only a link at the last path element counts. For "/a/b", where a is
         * a link but b is a real folder, the two paths match and false is returned. Any failure
         * returns true, so that folder is skipped.
         */
        private boolean isSymbolicLink(File file) {
            try {
                File canonicalFile = file;
                // A path with no parent, such as "/", is compared as is.
                if (file.getParent() != null) {
                    canonicalFile = new File(file.getParentFile().getCanonicalFile(), file.getName());
                }
                return !canonicalFile.getCanonicalFile().equals(canonicalFile.getAbsoluteFile());
            } catch (Throwable e) {
                // files that cannot be resolved are treated as links
            }
            return true;
        }

        /**
         * Returns the lowercased text after the last dot of the name, or "" when there is no dot:
         * "Song.Final.FLAC" gives "flac" and "README" gives "".
         */
        private String getFileExtension(File file) {
            String ext = "";

            if (file == null) {
                return ext;
            }

            String path = file.getName();
            int i = path.lastIndexOf('.');
            if (i >= 0) {
                return path.substring(i + 1).toLowerCase(Locale.ENGLISH);
            }

            return ext;
        }

        /**
         * Depth-first walk from dir: each folder is taken from the front of the list and its
         * subfolders are pushed onto the front, so the last subfolder listed is read next. Folders
         * that are links or hold a ".nomedia" file are skipped whole, subfolders included. Each
         * audio file not in excludedPaths is counted in pendingScans and either sent to the
         * scanner or queued.
         */
        private void scanDirectory(File dir) {
            if (isCancelled()) {
                return;
            }

            LinkedList<File> queue = new LinkedList<File>();
            queue.add(0, dir);

            // isCancelled is rechecked for each folder, so a cancel stops the walk between
            // folders.
            while (queue.peek() != null && !isCancelled()) {
                File file = queue.remove(0);

                // Progress is published only while the dialog is still on screen.
                if (!dismissed) {
                    publishProgress(file.getPath());
                }

                if (isSymbolicLink(file)) {
                    continue;
                }

                // check if a nomedia file exists here
                if (new File(file, ".nomedia").exists()) {
                    continue;
                }

                File[] files;
                try {
                    files = file.listFiles();

                } catch (SecurityException e) {
                    AppLog.logErrorMessage("Error when parsing file: " + dir.getName());
                    continue;
                } catch (OutOfMemoryError ex) {
                    // If memory runs out while listing a very large folder, that folder is skipped
                    // and the walk goes on.
                    System.gc();
                    continue;
                }

                // listFiles returns null when the path is not a folder or cannot be read.
                if (files == null) {
                    continue;
                }

                for (File subFile : files) {
                    if (subFile.isDirectory()) {
                        queue.add(0, subFile);
                    } else {
                        String extension = getFileExtension(subFile);
                        if (SCANNABLE_EXTENSIONS.contains(extension)) {
                            // check if the file is already in the library
                            if (excludedPaths != null) {
                                // Compared by exact path string, so a file the library knows under
                                // another spelling of its path is still sent.
                                if (excludedPaths.contains(subFile.getPath())) {
                                    continue;
                                }
                            }

                            // Counting and the connected check happen under one lock, so
                            // onMediaScannerConnected cannot run its sending loop between the
                            // check and the add.
                            synchronized (scanner) {
                                pendingScans++;
                                handedFiles = true;

                                if (scanner.isConnected()) {
                                    scanner.scanFile(subFile.getPath(), null);
                                } else {
                                    pendingFiles.add(subFile.getPath());
                                }
                            }
                        }
                    }
                }
            }
        }

        protected Void doInBackground(Void... params) {
            // A partial wake lock keeps the CPU running for a long walk while the screen is off.
            // It is released in the finally block even if the walk throws.
            PowerManager pm = (PowerManager) getContext().getApplicationContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "folder scanner");
            wakeLock.acquire();
            try {
                // read the excluded paths from library
                excludedPaths = MediaLibrary.querySongPaths(getContext().getContentResolver());

                // scan the external storage directory
                scanDirectory(Environment.getExternalStorageDirectory());

                if (!TextUtils.isEmpty(startPath)) {
                    // The second walk starts after the first one ends and adds to the same
                    // counters.
                    scanDirectory(new File(startPath));
                }
            } finally {
                wakeLock.release();
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread. messageView is null until onCreate has inflated the layout.
            if (messageView != null && progress.length > 0)
                messageView.setText(progress[0]);
        }

        protected void onPostExecute(Void result) {
            synchronized (scanner) {
                scanFinished = true;

                // With nothing handed to the scanner, no callback will ever come, so the run is
                // closed here without telling the listener. When every callback came before the
                // walk ended, the run is closed here too, and the listener is told.
                if (pendingScans == 0) {
                    finishScan(handedFiles);
                }
            }

            try {
                // A failure from dismiss is only logged.
                dismiss();
            } catch (Throwable t) {
                AppLog.logException(t);
            }
        }

        protected void onCancelled(Void result) {
            // Only the scanner is released: no toast is shown and the listener is not told.
            if (scanner.isConnected()) {
                scanner.disconnect();
            }
        }
    }
}
