/*
 * Base class for the playback-notification builders used by MusicService. Subclasses build,
 * refresh the artwork of and reset one notification. Shared helpers make the tap intent that opens
 * PlayerActivity and switch the ongoing flags, and the package-private constructor limits
 * subclasses to this package.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.draravel.play.PlayerActivity;
import com.draravel.play.model.Album;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

public abstract class NotificationCreator {

    NotificationCreator() {
    }

    public abstract Notification createNotification(MusicService context, int width);

    public abstract Notification updateArtwork(MusicService context, Bitmap bitmap);

    public abstract Notification buildNotification(MusicService context, boolean hasNextSong, Album album, Song song, boolean isPlaying);

    /**
     * The fixed request code 100 together with FLAG_UPDATE_CURRENT means each call updates the
     * extras of the same PendingIntent, so a tap opens the latest album and song.
     */
    PendingIntent createContentIntent(Context context, Album album, Song song) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("album", album);
        intent.putExtra("song", song);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The two flags are kept exclusive. An ongoing notification cannot be dismissed by the user,
     * while a non-ongoing one is cancelled when tapped.
     */
    void setOngoing(Notification notification, boolean ongoing) {
        if (ongoing) {
            notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
        }
    }

    public abstract void reset();
}
