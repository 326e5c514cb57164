package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;

import org.jaudiotagger.audio.AudioFileIO;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast Companion Library's VideoCastManager with play-services-cast (neither is
 * served). It also plays the part of the one cast device on the network: CastActionProvider lists
 * it while an activity is visible, choosing it connects, and the device then keeps the loaded
 * media, its state and position. It fetches what it is told to play with an HTTP GET of the
 * MediaInfo's URL, reads the length from the bytes, plays it on its own clock and tells the
 * listeners as a receiver would, on the main thread.
 * Player states: 1 idle, 2 playing, 3 paused, 4 buffering. Idle reasons: 1 finished, 4 error.
 */
public class CastPlayer {

    static final String DEVICE_NAME = "Cast device";
    private static final String TAG = "CastPlayer";

    private static CastPlayer instance;

    private final Context context;
    private final String applicationId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CastStatusListener> listeners = new CopyOnWriteArrayList<CastStatusListener>();
    private BaseRouteProvider dialogFactory;
    private int features;
    private int visibleActivities;

    // the device
    private volatile String deviceName;
    private double volume = 0.5;
    private MediaInfo media;
    private volatile int state = 1;
    private int idleReason;
    private boolean playWhenReady;
    private long position;
    private long positionTime;
    private long duration;
    private int loads;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            position = duration;
            state = 1;
            idleReason = 1;
            notifyStatus();
        }
    };

    private CastPlayer(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
    }

    /** CCL initialize: the receiver application id; the target activity and namespace are unused here. */
    public static CastPlayer start(Context context, String applicationId, Class<?> targetActivity, String namespace) {
        instance = new CastPlayer(context.getApplicationContext(), applicationId);
        return instance;
    }

    public static CastPlayer getInstance() {
        return instance;
    }

    /** CCL enableFeatures; bit 1 (debugging) logs what the device does. */
    public void setRequestCode(int features) {
        this.features = features;
    }

    /** The factory of the controller dialog that the cast button shows while connected. */
    public void addListener(BaseRouteProvider dialogFactory) {
        this.dialogFactory = dialogFactory;
    }

    public void addCastListener(CastStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCastListener(CastStatusListener listener) {
        listeners.remove(listener);
    }

    /** CCL addMediaRouterButton: hands the dialog factory to the item's CastActionProvider. */
    public void addCastButton(Menu menu, int menuItemId) {
        CastActionProvider provider = (CastActionProvider) MenuItemCompat.getActionProvider(menu.findItem(menuItemId));
        if (provider != null) {
            provider.setDialogFactory(dialogFactory);
        }
    }

    /** CCL incrementUiCounter: the device is discovered while an activity is visible. */
    public void onActivityResumed() {
        visibleActivities++;
    }

    public void onActivityPaused() {
        visibleActivities--;
    }

    String[] getDeviceNames() {
        return visibleActivities > 0 ? new String[]{DEVICE_NAME} : new String[0];
    }

    public boolean isConnected() {
        return deviceName != null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** Choosing the device connects to it and launches the receiver application. */
    void connect(String name) {
        deviceName = name;
        final String sessionId = UUID.randomUUID().toString();
        log("launched " + applicationId + " on " + name);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CastStatusListener listener : listeners) {
                    listener.onApplicationConnected(new ApplicationMetadata(), sessionId, true);
                }
            }
        });
    }

    /**
     * The receiver application stops while the device is still connected, so listeners can read
     * the last position; then the device is disconnected.
     */
    void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceName == null) {
                    return;
                }
                for (CastStatusListener listener : listeners) {
                    listener.onApplicationDisconnected();
                }
                loads++;
                handler.removeCallbacks(finish);
                deviceName = null;
                media = null;
                state = 1;
                idleReason = 0;
                log("disconnected");
                for (CastStatusListener listener : listeners) {
                    listener.onDisconnected();
                }
            }
        });
    }

    /** Cleanup when the music service ends: the session with the device ends too. */
    public void release() {
        disconnect();
    }

    /** While connected, volume keys change the device volume by delta and are consumed. */
    public boolean handleVolumeKey(KeyEvent event, double delta) {
        int keyCode = event.getKeyCode();
        if (!isConnected() || (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            setVolume(volume + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? delta : -delta));
        }
        return true;
    }

    public double getVolume() {
        return volume;
    }

    void setVolume(double volume) {
        this.volume = Math.max(0, Math.min(1, volume));
        log("volume " + this.volume);
    }

    /**
     * The device fetches the media's URL and plays it from the position; the customData travels
     * inside the MediaInfo.
     */
    public void loadMedia(final MediaInfo info, boolean autoPlay, int startPosition, JSONObject customData) throws CastException, CastStateException {
        checkConnected();
        final int load = ++loads;
        handler.removeCallbacks(finish);
        media = info;
        state = 4;
        playWhenReady = autoPlay;
        position = startPosition;
        notifyMetadata();
        notifyStatus();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long length = fetch(info.getContentId());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load != loads) {
                            return;
                        }
                        if (length < 0) {
                            state = 1;
                            idleReason = 4;
                        } else {
                            duration = length;
                            position = Math.min(position, duration);
                            state = playWhenReady ? 2 : 3;
                            startClock();
                        }
                        notifyStatus();
                    }
                });
            }
        }, "Cast device").start();
    }

    /** Reads the media's bytes from the URL and returns its length in ms, or -1 when it can't be played. */
    private long fetch(String url) {
        File file = null;
        try {
            file = File.createTempFile("cast", null, context.getCacheDir());
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            log("fetched " + file.length() + " bytes from " + url);
            return (long) (AudioFileIO.readAs(file, formatOf(file)).getAudioHeader().getPreciseTrackLength() * 1000);
        } catch (Exception e) {
            Log.w(TAG, "Cannot play " + url, e);
            return -1;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** The file extension of the audio format, told by the first bytes. */
    private static String formatOf(File file) throws IOException {
        byte[] head = new byte[12];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        in.read(head);
        in.close();
        String magic = new String(head, "ISO-8859-1");
        if (magic.startsWith("RIFF")) {
            return "wav";
        } else if (magic.startsWith("fLaC")) {
            return "flac";
        } else if (magic.startsWith("OggS")) {
            return "ogg";
        } else if (magic.startsWith("FORM")) {
            return "aif";
        } else if (magic.startsWith("ftyp", 4)) {
            return "m4a";
        }
        return "mp3";
    }

    /** Loads the current media again at the current position, as it was playing or paused. */
    public void reload() {
        if (isConnected() && media != null) {
            try {
                loadMedia(media, state == 2 || playWhenReady, (int) currentPosition(), media.getCustomData());
            } catch (Exception e) {
                Log.w(TAG, "Reload failed", e);
            }
        }
    }

    public MediaInfo getRemoteMediaInfo() throws CastStateException, CastException {
        checkConnected();
        return media;
    }

    public int getPlaybackState() {
        return state;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public long getCurrentPosition() throws CastException, CastStateException {
        checkConnected();
        return currentPosition();
    }

    public boolean isRemoteMediaLoaded() throws CastException, CastStateException {
        checkConnected();
        return state != 1;
    }

    public boolean isRemoteMediaPlaying() throws CastException, CastStateException {
        checkConnected();
        return state == 2 || state == 4;
    }

    public void play() throws CastException, CastStateException, PlaybackException {
        checkLoaded();
        if (state == 4) {
            playWhenReady = true;
        } else if (state == 3) {
            state = 2;
            startClock();
            notifyStatus();
        }
    }

    public void playFrom(int position) throws CastException, CastStateException, PlaybackException {
        seek(position);
        play();
    }

    public void pause() throws CastException, CastStateException, PlaybackException {
        checkLoaded();
        if (state == 4) {
            playWhenReady = false;
        } else if (state == 2) {
            position = currentPosition();
            state = 3;
            startClock();
            notifyStatus();
        }
    }

    public void seek(int position) throws CastException, CastStateException, PlaybackException {
        checkLoaded();
        this.position = state == 4 ? position : Math.max(0, Math.min(duration, position));
        if (state != 4) {
            startClock();
            notifyStatus();
        }
    }

    /** Pauses while playing; replays media that finished; otherwise plays. */
    public void togglePlayback() throws PlaybackException, CastStateException, CastException {
        checkConnected();
        if (isRemoteMediaPlaying()) {
            pause();
        } else if (state == 1 && idleReason == 1 && media != null) {
            loadMedia(media, true, 0, media.getCustomData());
        } else {
            play();
        }
    }

    private void checkConnected() throws CastException {
        if (!isConnected()) {
            throw new CastException("Not connected to a cast device");
        }
    }

    private void checkLoaded() throws CastException, PlaybackException {
        checkConnected();
        if (state == 1) {
            throw new PlaybackException("No media loaded on " + deviceName);
        }
    }

    private long currentPosition() {
        return state == 2 ? Math.min(duration, position + SystemClock.elapsedRealtime() - positionTime) : position;
    }

    /** Takes the position as of now and, while playing, schedules the end of the media. */
    private void startClock() {
        positionTime = SystemClock.elapsedRealtime();
        handler.removeCallbacks(finish);
        if (state == 2) {
            handler.postDelayed(finish, duration - position);
        }
    }

    private void notifyMetadata() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CastStatusListener listener : listeners) {
                    listener.onMetadataUpdated();
                }
            }
        });
    }

    private void notifyStatus() {
        log("state " + state + ", idle reason " + idleReason + ", position " + currentPosition());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CastStatusListener listener : listeners) {
                    listener.onStatusUpdated();
                }
            }
        });
    }

    private void log(String message) {
        if ((features & 1) != 0) {
            Log.d(TAG, message);
        }
    }
}
