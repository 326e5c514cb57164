package unnamed;

import com.draravel.play.model.Album;
import com.draravel.play.model.Song;

/**
 * The song now current: its album, and its index in a queue of count songs. Delivered through
 * SourceListener.onSongsLoaded.
 */
public class SongChangedEvent {
	public Album album;
	public Song song;
	public int index;
	public int count;

	public SongChangedEvent(Album album, Song song, int index, int count) {
		this.album = album;
		this.song = song;
		this.index = index;
		this.count = count;
	}
}
