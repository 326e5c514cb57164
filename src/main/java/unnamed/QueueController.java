/*
 * Declares queue-level playback operations: playing, skipping, pausing, rewinding and
 * fast-forwarding, replacing or extending the queue with Song items or ids, and reading back the
 * queue, index, position, state and repeat settings.
 */
package unnamed;

import android.os.Bundle;

import com.draravel.play.model.Song;

import java.util.List;

public interface QueueController {
	void play();

	void skipTo(int position);

	void moveTo(int position, boolean skip);

	void setPlayQueue(RepeatMode mode);

	void enqueue(Song song);

	void playFromSearch(String query, Bundle extras);

	void setQueue(List<Song> songs);

	void setQueueFrom(List<Song> songs, int position, boolean skip);

	void setQueueIds(long[] queue);

	long[] getQueueIds();

	void addToQueue(List<Song> songs);

	void addToQueueAt(List<Song> songs, int position, boolean startPlaying);

	boolean isActive();

	List<Song> getQueue();

	int getQueueIndex();

	RepeatMode getPlayQueue();

	void next();

	void previous();

	void pause();

	PlaybackState getState();

	void toggleShuffle();

	long getPosition();

	void rewind();

	void fastForward();

	void cycleRepeat();

}
