/*
 * Announces playback changes to scrobbling apps by broadcast. resolveState maps a PlaybackState to
 * a ScrobbleState. onStateChanged sends that state in one of two broadcast formats, chosen by the
 * "scrobble" preference, then records the last song and state. That record both suppresses
 * repeated sends and lets resolveState tell a resume from a start. For one playback change,
 * resolveState therefore has to run before onStateChanged updates lastState.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draravel.play.model.Song;

/**
 * Sends scrobble broadcasts. In auto mode the simple.S FM broadcast is used when that app is installed, otherwise the
 * standard broadcast is sent.
 */
public class Scrobbler {

    /**
     * These fields are set only at the end of onStateChanged, and they are read by resolveState
     * and by the duplicate check.
     */
    private Song lastSong;
    private ScrobbleState lastState;

    /**
     * This is checked once, in the constructor, so installing or removing the app later is not
     * seen by this instance.
     */
    private boolean hasSFmStereo;

    public enum ScrobbleState {

        START(0), RESUME(1), PAUSE(2), COMPLETE(3);

        private int code;

        ScrobbleState(int code) {
            this.code = code;
        }
    }

    public Scrobbler(Context context) {
        hasSFmStereo = AppUtils.isPackageInstalled(context, "s.fmstereo3");
    }

    private void sendSFmBroadcast(Context context, Song song, ScrobbleState state) {
        Intent broadcast = new Intent("s.fmstereo3.notify.playstatechanged");
        broadcast.putExtra("state", state.code);
        broadcast.putExtra("app-name", context.getString(context.getApplicationInfo().labelRes));
        broadcast.putExtra("app-package", context.getPackageName());

        broadcast.putExtra("artist", song.artist);
        broadcast.putExtra("album", song.album);
        broadcast.putExtra("track", song.title);
        // The duration is divided by 1000 and truncated to int, so 215400 becomes 215. The
        // standard broadcast sends it undivided.
        broadcast.putExtra("duration", (int) (song.duration / 1000));

        context.sendBroadcast(broadcast);
    }

    private void sendStandardBroadcast(Context context, Song song, ScrobbleState state, long position) {
        String action = null;
        // START uses the metachanged action and the other three states use playstatechanged. The
        // "playing" extra is true only for START and RESUME.
        if (state == ScrobbleState.START) {
            action = "s.fmstereo3.metachanged";
        } else if (state == ScrobbleState.COMPLETE || state == ScrobbleState.PAUSE || state == ScrobbleState.RESUME) {
            action = "s.fmstereo3.playstatechanged";
        }
        if (action != null) {
            Intent broadcast = new Intent(action);
            broadcast.putExtra("artist", song.artist);
            broadcast.putExtra("album", song.album);
            broadcast.putExtra("track", song.title);
            broadcast.putExtra("position", position);
            broadcast.putExtra("duration", song.duration);
            broadcast.putExtra("playing", state == ScrobbleState.START || state == ScrobbleState.RESUME);

            context.sendBroadcast(broadcast);
        }
    }

    public ScrobbleState resolveState(Song previous, PlaybackState newState) {
        ScrobbleState scrobbleState = null;
        if (newState == PlaybackState.STATE_PLAYING) {
            // RESUME needs the last sent state to be PAUSE and the previous song's id to equal the
            // last song's id. Any other play, including the first, is a START. States other than
            // playing, paused and stopped give null, which onStateChanged ignores.
            if (lastState == ScrobbleState.PAUSE && previous != null && lastSong != null && previous.id == lastSong.id) {
                // Only resume when the last song is the same.
                scrobbleState = ScrobbleState.RESUME;
            } else {
                scrobbleState = ScrobbleState.START;
            }
        } else if (newState == PlaybackState.STATE_PAUSED) {
            scrobbleState = ScrobbleState.PAUSE;
        } else if (newState == PlaybackState.STATE_STOPPED) {
            scrobbleState = ScrobbleState.COMPLETE;
        }
        return scrobbleState;
    }

    public void onStateChanged(Context context, Song song, ScrobbleState state, long position) {
        if (song == null || state == null || context == null) return;
        // This compares references, so the same Song object in the same state is skipped, while an
        // equal but distinct Song object is sent again.
        if (lastSong == song && lastState == state) return;

        if (AppLog.debugEnabled) {
            AppLog.logInfo("Scrobbler: " + song.title + " status: " + state.name());
        }

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The default is "auto". Any other unrecognised value sends nothing, yet the last song
            // and state are still recorded.
            String scrobble = preferences.getString("scrobble", "auto");


            if ("auto".equals(scrobble)) {
                if (hasSFmStereo) {
                    // Send simple.S FM broadcast
                    sendSFmBroadcast(context, song, state);
                } else {
                    // Send standard broadcast
                    sendStandardBroadcast(context, song, state, position);
                }
            } else if ("S FM".equals(scrobble)) {
                sendStandardBroadcast(context, song, state, position);

            } else if ("simple.S FM".equals(scrobble)) {
                sendSFmBroadcast(context, song, state);
            }
        } catch (Exception ex) {
            // A failed send is only logged, and the last song and state are still recorded
            // afterwards.
            AppLog.logException(ex);
        }

        lastSong = song;
        lastState = state;
    }

}
