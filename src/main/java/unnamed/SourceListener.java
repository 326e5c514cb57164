/*
 * Callback with one method for loaded songs and one for loaded playlists.
 */
package unnamed;

public interface SourceListener {

	void onSongsLoaded(SongChangedEvent event);

	void onPlaylistLoaded(PlayStateEvent event);

}
