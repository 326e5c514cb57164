package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Stand-in for mediarouter-v7's MediaRouter (mediarouter-v7 is not served). setMediaSession is the
 * library's setMediaSessionCompat: while a session is set, its volume is the cast device's volume
 * (in 20 steps), so system volume changes reach the device; the session that is replaced goes
 * back to local playback.
 */
public class CastRouteManager {

    private static CastRouteManager instance;

    private MediaSessionCompat mediaSession;

    public static CastRouteManager getInstance(Context context) {
        if (instance == null) {
            instance = new CastRouteManager();
        }
        return instance;
    }

    public void setMediaSession(MediaSessionCompat session) {
        if (mediaSession != null) {
            mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        }
        mediaSession = session;
        if (session != null) {
            final CastPlayer player = CastPlayer.getInstance();
            session.setPlaybackToRemote(new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 20,
                    (int) Math.round(player.getVolume() * 20)) {
                @Override
                public void onSetVolumeTo(int volume) {
                    player.setVolume(volume / 20.0);
                    setCurrentVolume((int) Math.round(player.getVolume() * 20));
                }

                @Override
                public void onAdjustVolume(int direction) {
                    onSetVolumeTo(getCurrentVolume() + direction);
                }
            });
        }
    }
}
