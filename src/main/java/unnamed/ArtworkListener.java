package unnamed;

import android.graphics.Bitmap;

import com.draravel.play.model.Song;

/**
 * Callback that receives the artwork {@link android.graphics.Bitmap} of a song.
 */
public interface ArtworkListener {

	/**
	 * Called with the song whose artwork was loaded.
	 */
	void onArtworkLoaded(Song song, Bitmap bitmap);

}
