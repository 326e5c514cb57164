/*
 * Handles a tap on a song row by reading the hosting MusicActivity player's queue, current index
 * and state. Tapping the song that is already playing or buffering calls next on the player. Any
 * other tap passes the row's list and song to PlayQueueUtils.playSongFrom. The tap does nothing
 * when the view's context is not a MusicActivity or the player is null.
 */
package unnamed;

import android.view.View;

import com.draravel.play.MusicActivity;
import com.draravel.play.model.Song;

import java.util.List;

public class SongClickListener implements View.OnClickListener {

    private final Song song;
    private final List<Song> queue;

    public SongClickListener(Song song, List<Song> queue) {
        this.song = song;
        this.queue = queue;
    }

    @Override
    public void onClick(View v) {
        if (v.getContext() instanceof MusicActivity) {
            QueueController player = ((MusicActivity) v.getContext()).getPlayer();
            if (player != null) {
                List<Song> which = player.getQueue();
                int curIndex = player.getQueueIndex();
                // An index outside the queue, such as -1, yields no current song, so the tap falls
                // through to playSongFrom.
                Song cur = curIndex >= 0 && curIndex < which.size() ? which.get(curIndex) : null;
                boolean isPlaying = PlaybackState.isPlayingOrBuffering(player.getState());

                // Songs are matched by id, not by object identity.
                if (cur != null && song.id == cur.id && isPlaying) {
                    player.next();
                } else {
                    PlayQueueUtils.playSongFrom(v.getContext(), queue, song);
                }
            }
        }
    }
}
