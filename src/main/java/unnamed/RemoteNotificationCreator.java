package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.draravel.play.model.Album;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

/**
 * Creates notifications with custom remote views.
 */
public class RemoteNotificationCreator extends NotificationCreator {

    /**
     * One Notification object is reused across builds, and updateArtwork and createNotification
     * change it in place. It stays null until buildNotification has run once.
     */
    private Notification cachedNotification;

    /**
     * The artwork last set by updateArtwork, put on the fresh views of a later build. The
     * placeholder and reset clear it.
     */
    private Bitmap artwork;

    /**
     * Puts the placeholder image back on the cached views. Returns null if nothing has been built
     * yet, and width is not used.
     */
    @Override
    public Notification createNotification(MusicService service, int width) {
        artwork = null;
        if (cachedNotification != null) {
            cachedNotification.contentView.setImageViewResource(R.id.image, R.drawable.img_notify);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && cachedNotification.bigContentView != null) {
                cachedNotification.bigContentView.setImageViewResource(R.id.image, R.drawable.img_notify);
            }
        }

        return cachedNotification;
    }

    /**
     * Sets the loaded artwork on both views. Returns null when no notification has been built yet.
     */
    @Override
    public Notification updateArtwork(MusicService service, Bitmap bitmap) {
        artwork = bitmap;
        if (cachedNotification != null) {
            cachedNotification.contentView.setImageViewBitmap(R.id.image, bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && cachedNotification.bigContentView != null) {
                cachedNotification.bigContentView.setImageViewBitmap(R.id.image, bitmap);
            }
        }

        return cachedNotification;
    }

    @Override
    public Notification buildNotification(MusicService service, boolean hasNextSong, Album album, Song song, boolean isPlaying) {
        PendingIntent playIntent = service.createCommandIntent(100, "play");
        PendingIntent pauseIntent = service.createCommandIntent(101, "pause");
        PendingIntent nextIntent = service.createCommandIntent(102, "next");
        PendingIntent backIntent = service.createCommandIntent(103, "back");
        PendingIntent closeIntent = service.createCommandIntent(104, "close");
        PendingIntent contentIntent = createContentIntent(service, album, song);

        // Turns the playback offset into an elapsedRealtime base for the chronometer. For example,
        // elapsedRealtime 50000 and offset 12000 give a base of 38000.
        long position = SystemClock.elapsedRealtime() - service.getPlaybackPosition();
        boolean showArtwork = PreferenceManager.getDefaultSharedPreferences(service).getBoolean("showArtwork", true);

        // The builder only runs for the first build. Later calls replace the views and intents on
        // the same object.
        if (cachedNotification == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service.getApplicationContext());
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setPriority(Notification.PRIORITY_HIGH);
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            cachedNotification = builder.build();
        }

        int smallLayout = R.layout.notification_mini;
        int largeLayout = R.layout.notification_large;
        AppUtils.RomType romType = AppUtils.getRomType();
        // EMUI gets its own layouts only up to Android M, while MIUI always gets its own.
        if (romType == AppUtils.RomType.EMUI && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            smallLayout = R.layout.notification_mini_emui;
            largeLayout = R.layout.notification_large_emui;
        } else if (romType == AppUtils.RomType.MIUI) {
            smallLayout = R.layout.notification_mini_miui;
            largeLayout = R.layout.notification_large_miui;
        }

        // Fresh RemoteViews on every build, so no stale actions pile up on the old views.
        RemoteViews smallView = new RemoteViews(service.getApplicationContext().getPackageName(), smallLayout);
        cachedNotification.contentView = smallView;
        RemoteViews bigView = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bigView = new RemoteViews(service.getApplicationContext().getPackageName(), largeLayout);
            cachedNotification.bigContentView = bigView;
        }

        smallView.setTextViewText(R.id.title, song.title);
        // "<unknown>" is the artist placeholder and is shown as the localized unknown-artist
        // string.
        smallView.setTextViewText(R.id.content, "<unknown>".equals(song.artist) ? service.getString(R.string.unknown_artist) : song.artist);

        smallView.setImageViewResource(R.id.play, isPlaying ? R.drawable.notification_pause : R.drawable.notification_play);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            smallView.setContentDescription(R.id.play, isPlaying ? service.getText(R.string.pause) : service.getText(R.string.play));
        }

        // The play button sends pause while playing and play while paused.
        smallView.setOnClickPendingIntent(R.id.play, isPlaying ? pauseIntent : playIntent);
        smallView.setOnClickPendingIntent(R.id.next, nextIntent);
        smallView.setOnClickPendingIntent(R.id.back, backIntent);
        smallView.setOnClickPendingIntent(R.id.close, closeIntent);

        cachedNotification.contentIntent = contentIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigView != null) {
            bigView.setTextViewText(R.id.title, song.title);
            bigView.setTextViewText(R.id.content, "<unknown>".equals(song.artist) ? service.getString(R.string.unknown_artist) : song.artist);
            bigView.setTextViewText(R.id.album, song.album);

            bigView.setImageViewResource(R.id.play, isPlaying ? R.drawable.notification_pause : R.drawable.notification_play);
            bigView.setContentDescription(R.id.play, isPlaying ? service.getText(R.string.pause) : service.getText(R.string.play));

            bigView.setOnClickPendingIntent(R.id.play, isPlaying ? pauseIntent : playIntent);
            bigView.setOnClickPendingIntent(R.id.next, nextIntent);
            bigView.setOnClickPendingIntent(R.id.back, backIntent);
            bigView.setOnClickPendingIntent(R.id.close, closeIntent);

            bigView.setChronometer(R.id.chronometer, position, null, isPlaying);
        }

        // When artwork is on, the image is only requested if hasNextSong is true. Otherwise the
        // new views get the last artwork, if there is one. When artwork is off, the placeholder
        // is set explicitly.
        if (showArtwork) {
            if (hasNextSong) {
                service.loadNotificationArtwork(song, album);
            } else if (artwork != null) {
                smallView.setImageViewBitmap(R.id.image, artwork);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigView != null) {
                    bigView.setImageViewBitmap(R.id.image, artwork);
                }
            }
        } else {
            smallView.setImageViewResource(R.id.image, R.drawable.img_notify);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigView != null) {
                bigView.setImageViewResource(R.id.image, R.drawable.img_notify);
            }
        }

        // Swiping away a paused notification sends the close command. While playing, the
        // notification is ongoing and has no delete intent.
        cachedNotification.deleteIntent = isPlaying ? null : closeIntent;
        setOngoing(cachedNotification, isPlaying);

        return cachedNotification;
    }

    @Override
    public void reset() {
        cachedNotification = null;
        artwork = null;
    }

}
