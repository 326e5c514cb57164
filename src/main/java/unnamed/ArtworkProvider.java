package unnamed;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;

/**
 * Provide artwork for music.
 */
public interface ArtworkProvider {

    /**
     * Gets the album artwork in url format.
     *
     * @param album The album.
     * @return The artwork in url format.
     */
    String getAlbumArtwork(Album album);

    /**
     * Gets the artist artwork in url format.
     *
     * @param artist The artist.
     * @return The artwork in url format.
     */
    String getArtistArtwork(Artist artist);
}
