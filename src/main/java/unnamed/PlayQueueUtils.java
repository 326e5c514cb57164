/*
 * Builds song lists from ids and hands songs to a QueueController, taken from the context itself
 * or from a MusicActivity's getPlayer. When that player is active and the keepShuffle setting is
 * true (its default), songs are shuffled and their unshuffled ids are stored with setQueueIds.
 * Otherwise they are queued in the given order. A missing context, list or player, or an empty
 * list, returns false without touching the player.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.draravel.play.MusicActivity;
import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayQueueUtils {

    /**
     * Returns songs in ids order, each id matched to a distinct song; ids [3,1] with songs [1,3]
     * give [song 3, song 1]. Any null input, a size mismatch or an unmatched id gives null.
     */
    public static List<Song> songsByIds(List<Song> songs, long[] ids) {
        if (songs == null || ids == null || songs.size() != ids.length) {
            return null;
        }

        List<Song> result = new ArrayList<Song>();
        for (long id : ids) {
            boolean found = false;
            for (Song song : songs) {
                if (song.id == id && !result.contains(song)) {
                    result.add(song);
                    found = true;
                    break;
                }
            }

            if (!found) {
                return null;
            }
        }

        return result;
    }

    public static boolean addToQueue(Context context, List<Song> songs) {
        if (context == null || songs == null || songs.isEmpty()) {
            return false;
        }

        QueueController player = null;

        if (context instanceof QueueController) {
            player = (QueueController) context;
        } else if (context instanceof MusicActivity) {
            player = ((MusicActivity) context).getPlayer();
        }

        if (player == null) {
            return false;
        }

        if (player.isActive() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keepShuffle", true)) {
            List<Song> queue = new ArrayList<Song>(songs);

            long[] queueIds = player.getQueueIds();
            long[] newIds = toIds(queue);

            // New ids are appended after the existing ones: [1,2] plus songs [5,6] give [1,2,5,6].
            // Only the added songs are shuffled and passed to setQueue.
            long[] ids = new long[(queueIds == null ? 0 : queueIds.length) + newIds.length];
            if (queueIds != null) {
                System.arraycopy(queueIds, 0, ids, 0, queueIds.length);
            }
            System.arraycopy(newIds, 0, ids, (queueIds == null ? 0 : queueIds.length), newIds.length);

            player.setQueueIds(ids);

            Collections.shuffle(queue);
            player.setQueue(queue);
        } else {
            player.setQueue(songs);
        }

        return true;
    }

    public static boolean playSongFrom(Context context, List<Song> songs, Song current) {
        if (context == null || songs == null || songs.isEmpty()) {
            return false;
        }

        QueueController player = null;

        if (context instanceof QueueController) {
            player = (QueueController) context;
        } else if (context instanceof MusicActivity) {
            player = ((MusicActivity) context).getPlayer();
        }

        if (player == null) {
            return false;
        }

        if (player.isActive() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keepShuffle", true)) {
            List<Song> queue = new ArrayList<Song>(songs);
            player.setQueueIds(toIds(queue));

            if (current != null) {
                // The chosen song is removed before shuffling and put back first, so playback
                // starts with it. If it was not in the list, the whole list is shuffled.
                boolean removed = queue.remove(current);
                Collections.shuffle(queue);

                if (removed) {
                    queue.add(0, current);
                }
            } else {
                Collections.shuffle(queue);
            }

            player.setQueueFrom(queue, 0, true);
        } else {
            // A current song missing from the list gives -1, which is replaced by 0.
            int index = current != null ? songs.indexOf(current) : 0;

            player.setQueueFrom(songs, index == -1 ? 0 : index, false);
        }

        return true;
    }

    public static long[] toIds(List<Song> songs) {
        long[] ids = new long[songs.size()];

        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).id;
        }

        return ids;
    }
}
