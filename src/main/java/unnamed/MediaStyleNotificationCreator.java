/*
 * Builds media-style playback notifications with NotificationCompat for devices from Android N.
 * buildNotification makes a fresh builder on every call, with shuffle, previous, play or pause,
 * next and repeat actions, a chronometer while playing, and the last known artwork. The builder
 * and artwork fields hold state between calls. createNotification and updateArtwork rebuild from
 * the stored builder, changing only the large icon, and return null until buildNotification has
 * run. reset clears both fields.
 */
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
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

import com.draravel.play.model.Album;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

/**
 * The notification creator to create pretty notification on new devices.
 */
@TargetApi(Build.VERSION_CODES.N)
public class MediaStyleNotificationCreator extends NotificationCreator {

    /**
     * The large icon in use is either the placeholder decoded from img_notify or the bitmap given
     * to updateArtwork. It is kept across builds, so a new build shows the last image.
     */
    private Bitmap artwork;

    /**
     * This holds the builder from the latest buildNotification. It is null before the first build
     * and after reset.
     */
    private NotificationCompat.Builder builder;

    @Override
    public Notification createNotification(MusicService service, int width) {

        Notification notification = null;

        // Decodes the placeholder resource only when there is no artwork yet.
        if (builder != null) {
            if (artwork == null) {
                artwork = BitmapFactory.decodeResource(service.getResources(), R.drawable.img_notify);
            }
            builder.setLargeIcon(artwork);
            notification = builder.build();
            setOngoing(notification, PlaybackState.isPlayingOrBuffering(service.getState()));
        }

        return notification;
    }

    @Override
    public Notification updateArtwork(MusicService service, Bitmap bitmap) {

        Notification notification = null;

        if (builder != null) {
            // The bitmap is kept for later builds until reset. A null bitmap removes the icon, and
            // a later createNotification puts the placeholder back.
            artwork = bitmap;
            builder.setLargeIcon(artwork);
            notification = builder.build();
            setOngoing(notification, PlaybackState.isPlayingOrBuffering(service.getState()));
        }

        return notification;
    }

    @Override
    public Notification buildNotification(MusicService service, boolean hasNextSong, Album album, Song song, boolean isPlaying) {

        // Each command gets its own request code, from 100 to 106. Both play and pause intents are
        // made, but only one of them becomes an action.
        PendingIntent playIntent = service.createCommandIntent(100, "play");
        PendingIntent pauseIntent = service.createCommandIntent(101, "pause");
        PendingIntent nextIntent = service.createCommandIntent(102, "next");
        PendingIntent backIntent = service.createCommandIntent(103, "back");
        PendingIntent closeIntent = service.createCommandIntent(104, "close");
        PendingIntent shuffleIntent = service.createCommandIntent(105, "widget_shuffle");
        PendingIntent repeatIntent = service.createCommandIntent(106, "widget_repeat");

        PendingIntent contentIntent = createContentIntent(service, album, song);

        // This is the elapsed-realtime instant at which playback would have started from zero. For
        // example, an elapsedRealtime of 50,000 and a playback position of 20,000 give 30,000.
        long position = SystemClock.elapsedRealtime() - service.getPlaybackPosition();
        boolean showArtwork = PreferenceManager.getDefaultSharedPreferences(service).getBoolean("showArtwork", true);

        // A new builder per call means no action or setting from the previous song carries over;
        // "playback" is the channel id.
        builder = new NotificationCompat.Builder(service.getApplicationContext(), "playback");

        builder.setSmallIcon(R.drawable.notification_icon);

        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(closeIntent);
        builder.setColor(Color.parseColor("#FF5722"));

        builder.setSubText(song.album);

        boolean shuffle = service.isActive();

        int shuffleIcon = shuffle ? R.drawable.notification_shuffle : R.drawable.notification_shuffle_off;
        int shuffleTitle = shuffle ? R.string.shuffle_on : R.string.shuffle_off;
        // Action order matters: indices 2 and 3 (play/pause and next) are the ones passed to
        // style.setShowActionsInCompactView(2, 3) below.
        builder.addAction(new NotificationCompat.Action(shuffleIcon, service.getText(shuffleTitle), shuffleIntent));
        builder.addAction(new NotificationCompat.Action(R.drawable.notification_back_normal, service.getText(R.string.previous), backIntent));

        if (isPlaying) {
            builder.addAction(new NotificationCompat.Action(R.drawable.notification_pause_normal, service.getText(R.string.pause), pauseIntent));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.notification_play_normal, service.getText(R.string.play), playIntent));
        }

        builder.addAction(new NotificationCompat.Action(R.drawable.notification_next_normal, service.getText(R.string.next), nextIntent));


        // The defaults set before the switch cover any mode not listed.
        RepeatMode repeat = service.getPlayQueue();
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
        builder.addAction(new NotificationCompat.Action(repeatIcon, service.getText(repeatTitle), repeatIntent));

        builder.setContentTitle(song.title);

        builder.setContentText("<unknown>".equals(song.artist) ? service.getString(R.string.unknown_artist) : song.artist);

        MediaStyle style = new MediaStyle();
        style.setShowActionsInCompactView(2, 3);

        builder.setStyle(style);

        if (isPlaying) {
            // Only when it is playing then show the progress.
            long __time_real = SystemClock.elapsedRealtime() - position;
            long __time_system = System.currentTimeMillis() - __time_real;
            builder.setWhen(__time_system);
            builder.setUsesChronometer(true);
        } else {
            // While paused, the time is cleared and setUsesChronometer(false) turns it off.
            builder.setWhen(0L);
            builder.setUsesChronometer(false);
        }

        builder.setShowWhen(false);

        builder.setCategory("transport");

        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // The last artwork, or the placeholder when there is none, is set before any load starts,
        // so the notification always has a large icon.
        if (artwork != null) {
            builder.setLargeIcon(artwork);
        } else {
            artwork = BitmapFactory.decodeResource(service.getResources(), R.drawable.img_notify);
            builder.setLargeIcon(artwork);
        }

        // A load is requested only when artwork is enabled and hasNextSong is true. Until
        // updateArtwork is called, the image set just above stays.
        if (showArtwork && hasNextSong) {
            service.loadNotificationArtwork(song, album);
        }

        Notification notification = builder.build();
        // A playing notification is ongoing and not auto-cancelled. A paused one can be dismissed,
        // which sends closeIntent through the delete intent.
        setOngoing(notification, isPlaying);

        return notification;
    }

    @Override
    public void reset() {
        // After reset, createNotification and updateArtwork return null, and the next build starts
        // from the placeholder.
        artwork = null;
        builder = null;
    }
}
