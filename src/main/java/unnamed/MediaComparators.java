/*
 * Comparators that order songs, albums, artists, playlists, folders and genres by their text
 * fields, plus order-sensitive equality checks over lists of the same models. Most comparators
 * lower-case both sides with the default locale and compare them with one shared Collator. Several
 * also push MediaStore.UNKNOWN_STRING entries after every named one. A null item or null compared
 * field makes a comparator return 0. The equality helpers walk two lists index by index and
 * compare a fixed subset of fields for each model.
 */
package unnamed;

import android.provider.MediaStore;
import android.text.TextUtils;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Folder;
import com.draravel.play.model.Genre;
import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public abstract class MediaComparators {

    /**
     * Created once for the locale that is default at class load. The lower-casing reads
     * Locale.getDefault on each call, but this collator does not follow later locale changes.
     */
    private static Collator collator = Collator.getInstance();

    public static Comparator<Song> songTitleComparator = new Comparator<Song>() {

        public int compare(Song lhs, Song rhs) {

            // A null item or null title returns 0, treating the pair as equal instead of throwing.
            if (lhs == null || rhs == null || lhs.title == null || rhs.title == null) {
                return 0;
            }

            // Both titles are lower-cased before collating, so letter case alone never decides the
            // order.
            return collator.compare(
                    lhs.title.toLowerCase(Locale.getDefault()),
                    rhs.title.toLowerCase(Locale.getDefault())
            );
        }
    };

    public static Comparator<Song> songAlbumComparator = new Comparator<Song>() {

        public int compare(Song lhs, Song rhs) {

            // Same null handling as the title comparator, applied to the album field.
            if (lhs == null || rhs == null || lhs.album == null || rhs.album == null) {
                return 0;
            }

            return collator.compare(
                    lhs.album.toLowerCase(Locale.getDefault()),
                    rhs.album.toLowerCase(Locale.getDefault())
            );
        }
    };

    public static Comparator<Song> songArtistComparator = new Comparator<Song>() {

        public int compare(Song lhs, Song rhs) {

            if (lhs == null || rhs == null || lhs.artist == null || rhs.artist == null) {
                return 0;
            }

            // This equality check comes first so that two unknown artists compare equal; without
            // it each side would claim to sort after the other. An unknown artist sorts after
            // every named one: an unknown lhs gives 1 and an unknown rhs gives -1.
            if (!TextUtils.equals(lhs.artist, rhs.artist)) {
                if (MediaStore.UNKNOWN_STRING.equals(lhs.artist)) {
                    return 1;
                } else if (MediaStore.UNKNOWN_STRING.equals(rhs.artist)) {
                    return -1;
                }
                return collator.compare(
                        lhs.artist.toLowerCase(Locale.getDefault()),
                        rhs.artist.toLowerCase(Locale.getDefault())
                );
            }

            // Reached when both artist strings are equal, including when both are unknown.
            return 0;
        }
    };

    public static Comparator<Song> songFolderComparator = new Comparator<Song>() {

        public int compare(Song lhs, Song rhs) {

            if (lhs == null || rhs == null || lhs.path == null
                    || rhs.path == null) {
                return 0;
            }

            // Each path is cut to its parent directory, so /music/a/x.mp3 becomes /music/a. A path
            // without a separator stays null and the pair compares equal.
            String pathLeft = null, pathRight = null;

            int i = lhs.path.lastIndexOf(File.separator);
            if (i >= 0) {
                pathLeft = lhs.path.substring(0, i);
            }
            i = rhs.path.lastIndexOf(File.separator);
            if (i >= 0) {
                pathRight = rhs.path.substring(0, i);
            }

            if (pathLeft != null && pathRight != null) {
                // Uses plain String.compareTo, so unlike the other comparators this one is
                // case-sensitive and not locale-aware: /Music sorts before /albums because 'M'
                // comes before 'a'.
                return pathLeft.compareTo(pathRight);
            }

            return 0;
        }
    };

    public static Comparator<Album> albumNameComparator = new Comparator<Album>() {

        public int compare(Album lhs, Album rhs) {

            if (lhs == null || rhs == null || lhs.name == null || rhs.name == null) {
                return 0;
            }

            // Same unknown-last rule as the artist comparators, applied to album names.
            if (!TextUtils.equals(lhs.name, rhs.name)) {
                if (MediaStore.UNKNOWN_STRING.equals(lhs.name)) {
                    return 1;
                } else if (MediaStore.UNKNOWN_STRING.equals(rhs.name)) {
                    return -1;
                }
                return collator.compare(
                        lhs.name.toLowerCase(Locale.getDefault()),
                        rhs.name.toLowerCase(Locale.getDefault())
                );
            }

            return 0;
        }
    };

    public static Comparator<Album> albumArtistComparator = new Comparator<Album>() {

        public int compare(Album lhs, Album rhs) {

            if (lhs == null || rhs == null || lhs.artist == null || rhs.artist == null) {
                return 0;
            }

            // Orders by artist first; the album name decides only when the artists match exactly.
            if (!TextUtils.equals(lhs.artist, rhs.artist)) {

                if (MediaStore.UNKNOWN_STRING.equals(lhs.artist)) {
                    return 1;
                } else if (MediaStore.UNKNOWN_STRING.equals(rhs.artist)) {
                    return -1;
                }

                return collator.compare(
                        lhs.artist.toLowerCase(Locale.getDefault()),
                        rhs.artist.toLowerCase(Locale.getDefault())
                );
            }

            // When the artists are equal, a null name on either side makes the pair equal.
            if (lhs.name == null || rhs.name == null) {
                return 0;
            }

            // The name step repeats the unknown-last rule, so within one artist an unknown album
            // name sorts after the named ones.
            if (!TextUtils.equals(lhs.name, rhs.name)) {
                if (MediaStore.UNKNOWN_STRING.equals(lhs.name)) {
                    return 1;
                } else if (MediaStore.UNKNOWN_STRING.equals(rhs.name)) {
                    return -1;
                }
                return collator.compare(
                        lhs.name.toLowerCase(Locale.getDefault()),
                        rhs.name.toLowerCase(Locale.getDefault())
                );
            }

            return 0;
        }
    };

    public static Comparator<Artist> artistNameComparator = new Comparator<Artist>() {

        public int compare(Artist lhs, Artist rhs) {

            if (lhs == null || rhs == null || lhs.name == null
                    || rhs.name == null) {
                return 0;
            }

            if (!TextUtils.equals(lhs.name, rhs.name)) {

                if (MediaStore.UNKNOWN_STRING.equals(lhs.name)) {
                    return 1;
                } else if (MediaStore.UNKNOWN_STRING.equals(rhs.name)) {
                    return -1;
                }

                return collator.compare(
                        lhs.name.toLowerCase(Locale.getDefault()),
                        rhs.name.toLowerCase(Locale.getDefault())
                );
            }

            return 0;
        }
    };

    public static Comparator<Playlist> playlistNameComparator = new Comparator<Playlist>() {

        public int compare(Playlist lhs, Playlist rhs) {

            if (lhs == null || rhs == null || lhs.name == null
                    || rhs.name == null) {
                return 0;
            }

            // This comparator, like the folder, genre, song title and song album ones, has no
            // unknown-last rule and simply collates the lower-cased names.
            return collator.compare(
                    lhs.name.toLowerCase(Locale.getDefault()),
                    rhs.name.toLowerCase(Locale.getDefault())
            );
        }
    };

    public static Comparator<Folder> folderNameComparator = new Comparator<Folder>() {

        public int compare(Folder lhs, Folder rhs) {

            if (lhs == null || rhs == null || lhs.name == null
                    || rhs.name == null) {
                return 0;
            }

            return collator.compare(
                    lhs.name.toLowerCase(Locale.getDefault()),
                    rhs.name.toLowerCase(Locale.getDefault())
            );
        }
    };

    public static Comparator<Genre> genreNameComparator = new Comparator<Genre>() {

        public int compare(Genre lhs, Genre rhs) {

            if (lhs == null || rhs == null || lhs.name == null
                    || rhs.name == null) {
                return 0;
            }

            return collator.compare(
                    lhs.name.toLowerCase(Locale.getDefault()),
                    rhs.name.toLowerCase(Locale.getDefault())
            );
        }
    };

    /**
     * Returns true only when both lists are non-null, have the same size and match index by index
     * on id, title, album and artist; other song fields are ignored. Two null lists give false and
     * two empty lists give true. Elements are dereferenced, so they must be non-null.
     */
    public static boolean songsEqual(List<Song> songs1, List<Song> songs2) {
        boolean result = false;
        if (songs1 != null && songs2 != null) {
            int size = songs1.size();
            if (size == songs2.size()) {
                for (int i = 0; i < size; i++) {
                    Song song1 = songs1.get(i), song2 = songs2.get(i);
                    if (song1.id != song2.id) {
                        return false;
                    }

                    // TextUtils.equals treats two null strings as equal, so a song without a title
                    // matches another song without one.
                    if (!TextUtils.equals(song1.title, song2.title)) {
                        return false;
                    }
                    if (!TextUtils.equals(song1.album, song2.album)) {
                        return false;
                    }
                    if (!TextUtils.equals(song1.artist, song2.artist)) {
                        return false;
                    }
                }
                // Reached only after every index matched; a size mismatch skips the loop and
                // leaves result false.
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares index by index on id, song count, name, artist and artwork, with the same null and
     * size rules as songsEqual.
     */
    public static boolean albumsEqual(List<Album> albums1, List<Album> albums2) {
        boolean result = false;
        if (albums1 != null && albums2 != null) {
            int size = albums1.size();
            if (size == albums2.size()) {
                for (int i = 0; i < size; i++) {
                    Album album1 = albums1.get(i), album2 = albums2.get(i);
                    // The count is compared too, so an album that gains a song counts as different
                    // even when its name is unchanged.
                    if (album1.id != album2.id) {
                        return false;
                    }

                    if (album1.songCount != album2.songCount) {
                        return false;
                    }
                    if (!TextUtils.equals(album1.name, album2.name)) {
                        return false;
                    }
                    if (!TextUtils.equals(album1.artist, album2.artist)) {
                        return false;
                    }
                    if (!TextUtils.equals(album1.albumArt, album2.albumArt)) {
                        return false;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares index by index on id, song count, album count, name and thumbnail.
     */
    public static boolean artistsEqual(List<Artist> artists1,
                                       List<Artist> artists2) {
        boolean result = false;
        if (artists1 != null && artists2 != null) {
            int size = artists1.size();
            if (size == artists2.size()) {
                for (int i = 0; i < size; i++) {
                    Artist artist1 = artists1.get(i), artist2 = artists2
                            .get(i);
                    if (artist1.id != artist2.id) {
                        return false;
                    }

                    if (artist1.songCount != artist2.songCount) {
                        return false;
                    }
                    if (artist1.albumCount != artist2.albumCount) {
                        return false;
                    }
                    if (!TextUtils.equals(artist1.name, artist2.name)) {
                        return false;
                    }
                    // The thumbnail goes through TextUtils.equals, so two missing thumbnails count
                    // as equal.
                    if (!TextUtils.equals(artist1.thumbnail, artist2.thumbnail)) {
                        return false;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Matches folders on path and song count only; ids and names are not compared.
     */
    public static boolean foldersEqual(List<Folder> folders1,
                                       List<Folder> folders2) {
        boolean result = false;
        if (folders1 != null && folders2 != null) {
            int size = folders1.size();
            if (size == folders2.size()) {
                for (int i = 0; i < size; i++) {
                    Folder folder1 = folders1.get(i), folder2 = folders2
                            .get(i);
                    // A null path on either side counts as a difference, even when both are null,
                    // unlike the TextUtils.equals checks in the other helpers.
                    if (folder1.path == null || folder2.path == null) {
                        return false;
                    }

                    if (!folder1.path.equals(folder2.path)) {
                        return false;
                    }
                    if (folder1.songCount != folder2.songCount) {
                        return false;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares index by index on id, song count, album count and name.
     */
    public static boolean genresEqual(List<Genre> genres1,
                                      List<Genre> genres2) {
        boolean result = false;
        if (genres1 != null && genres2 != null) {
            int size = genres1.size();
            if (size == genres2.size()) {
                for (int i = 0; i < size; i++) {
                    Genre genre1 = genres1.get(i), genre2 = genres2.get(i);
                    if (genre1.id != genre2.id) {
                        return false;
                    }

                    if (genre1.songCount != genre2.songCount) {
                        return false;
                    }
                    if (genre1.albumCount != genre2.albumCount) {
                        return false;
                    }
                    if (!TextUtils.equals(genre1.name, genre2.name)) {
                        return false;
                    }

                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares index by index on id, song count and name.
     */
    public static boolean playlistsEqual(List<Playlist> playlists1,
                                         List<Playlist> playlists2) {
        boolean result = false;
        if (playlists1 != null && playlists2 != null) {
            int size = playlists1.size();
            if (size == playlists2.size()) {
                for (int i = 0; i < size; i++) {
                    Playlist p1 = playlists1.get(i), p2 = playlists2.get(i);
                    if (p1.id != p2.id) {
                        return false;
                    }

                    if (p1.songCount != p2.songCount) {
                        return false;
                    }
                    if (!TextUtils.equals(p1.name, p2.name)) {
                        return false;
                    }

                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares each tab's type and title in order, with the same null and size rules as the other
     * list checks.
     */
    public static boolean entriesEqual(List<TabItem> entries1, List<TabItem> entries2) {
        boolean result = false;
        if (entries1 != null && entries2 != null) {
            int size = entries1.size();
            if (size == entries2.size()) {
                for (int i = 0; i < size; i++) {
                    TabItem t1 = entries1.get(i), t2 = entries2
                            .get(i);
                    if (t1.type != t2.type) {
                        return false;
                    }

                    if (t1.title != t2.title) {
                        return false;
                    }
                }
                result = true;
            }
        }
        return result;
    }

}
