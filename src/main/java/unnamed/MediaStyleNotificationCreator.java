package unnamed;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.draravel.play.model.Album;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

/**
 * The notification creator to create pretty notification on new devices.
 */
@TargetApi(Build.VERSION_CODES.N)
public class MediaStyleNotificationCreator extends NotificationCreator {

    /**
     * The last artwork shown. It is reused on rebuilds so the image does not flash back to the
     * placeholder while new artwork loads.
     */
    private Bitmap artwork;

    /**
     * Replaced on each buildNotification call. createNotification and updateArtwork rebuild from
     * it and return null until it exists.
     */
    private mw.b builder;

    @Override
    public Notification createNotification(MusicService service, int width) {

        Notification notification = null;

        // Decodes the placeholder resource again on every call.
        if (builder != null) {
            artwork = BitmapFactory.decodeResource(service.getResources(), R.drawable.img_notify);
            builder.a(artwork);
            notification = builder.a();
            setOngoing(notification, PlaybackState.isPlaying(service.getPlaybackState()));
        }

        return notification;
    }

    @Override
    public Notification updateArtwork(MusicService service, Bitmap bitmap) {

        Notification notification = null;

        if (builder != null) {
            artwork = bitmap;
            builder.a(artwork);
            notification = builder.a();
            setOngoing(notification, PlaybackState.isPlaying(service.getPlaybackState()));
        }

        return notification;
    }

    @Override
    public Notification buildNotification(MusicService service, boolean hasNextSong, Album album, Song song, boolean isPlaying) {

        PendingIntent playIntent = service.createCommandIntent(100, "play");
        PendingIntent pauseIntent = service.createCommandIntent(101, "pause");
        PendingIntent nextIntent = service.createCommandIntent(102, "next");
        PendingIntent backIntent = service.createCommandIntent(103, "back");
        PendingIntent closeIntent = service.createCommandIntent(104, "close");
        PendingIntent shuffleIntent = service.createCommandIntent(105, "widget_shuffle");
        PendingIntent repeatIntent = service.createCommandIntent(106, "widget_repeat");

        PendingIntent contentIntent = createContentIntent(service, album, song);

        long position = SystemClock.elapsedRealtime() - service.getPosition2();
        boolean showArtwork = PreferenceManager.getDefaultSharedPreferences(service).getBoolean("showArtwork", true);

        // A new builder every time, so the actions below are not added twice.
        builder = new mw.b(service.getApplicationContext());

        builder.a(R.drawable.notification_icon);

        builder.a(contentIntent);
        builder.b(closeIntent);
        builder.c(Color.parseColor("#FF5722"));

        builder.c(song.album);

        boolean shuffle = service.isShuffle();

        int shuffleIcon = shuffle ? R.drawable.notification_shuffle : R.drawable.notification_shuffle_off;
        int shuffleTitle = shuffle ? R.string.shuffle_on : R.string.shuffle_off;
        // Action order matters: indices 2 and 3 (play/pause and next) are the ones passed to
        // style.a(2, 3) below.
        builder.a(new du.a(shuffleIcon, service.getText(shuffleTitle), shuffleIntent));
        builder.a(new du.a(R.drawable.notification_back_normal, service.getText(R.string.previous), backIntent));

        if (isPlaying) {
            builder.a(new du.a(R.drawable.notification_pause_normal, service.getText(R.string.pause), pauseIntent));
        } else {
            builder.a(new du.a(R.drawable.notification_play_normal, service.getText(R.string.play), playIntent));
        }

        builder.a(new du.a(R.drawable.notification_next_normal, service.getText(R.string.next), nextIntent));


        RepeatMode repeat = service.getRepeatMode();
        int repeatIcon = R.drawable.notification_loop_off;
        int repeatTitle = R.string.repeat_off;
        switch (repeat) {
            case REPEAT_NONE:
                repeatIcon = R.drawable.notification_loop_off;
                repeatTitle = R.string.repeat_off;
                break;
            case REPEAT_ALL:
                repeatIcon = R.drawable.notification_loop;
                repeatTitle = R.string.repeat_all;
                break;
            case REPEAT_ONE:
                repeatIcon = R.drawable.notification_loop_one;
                repeatTitle = R.string.repeat_one;
                break;
            default:
        }
        builder.a(new du.a(repeatIcon, service.getText(repeatTitle), repeatIntent));

        builder.a((CharSequence) song.title);

        builder.b("<unknown>".equals(song.artist) ? service.getString(R.string.unknown_artist) : song.artist);

        mw.h style = new mw.h();
        // The indices refer to the five actions added above: shuffle 0, back 1, play/pause 2, next
        // 3, repeat 4.
        style.a(2, 3);

        builder.a(style);

        if (isPlaying) {
            // Only when it is playing then show the progress.
            long __time_real = SystemClock.elapsedRealtime() - position;
            long __time_system = System.currentTimeMillis() - __time_real;
            builder.a(__time_system);
            builder.b(true);
        } else {
            // While paused, the time is cleared and b(false) turns it off.
            builder.a(0L);
            builder.b(false);
        }

        builder.a(false);

        builder.a("transport");

        builder.b(Notification.PRIORITY_HIGH);
        builder.d(Notification.VISIBILITY_PUBLIC);

        // Reuses the last artwork if there is one, and falls back to the placeholder only when
        // there is none.
        if (artwork != null) {
            builder.a(artwork);
        } else {
            artwork = BitmapFactory.decodeResource(service.getResources(), R.drawable.img_notify);
            builder.a(artwork);
        }

        if (showArtwork && hasNextSong) {
            service.loadNotificationArtwork(song, album);
        }

        Notification notification = builder.a();
        // The ongoing flag follows the isPlaying argument, not the service state used in the other
        // two methods.
        setOngoing(notification, isPlaying);

        return notification;
    }

    @Override
    public void reset() {
        artwork = null;
        builder = null;
    }
}
