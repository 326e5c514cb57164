/*
 * Turns a platform play-from-search request into playback on a MusicService. playFromSearch reads
 * the media focus and the genre, playlist, artist, album and title extras, then hands playSongs a
 * SongProvider that knows how to look songs up for that focus. playSongs calls the provider's
 * getSongs in an AsyncTask on a background executor and, back on the main thread, queues the
 * result (shuffled for the play-everything cases), reports an error if the lookup threw, or shows
 * a no-result toast when the list is null or empty. The two nested providers move from strict to
 * looser matches before giving up.
 */
package unnamed;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.draravel.play.model.Genre;
import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members and keeps no state of its own, so each search request is handled
 * independently against the MusicService passed in.
 */
public class MediaSearchPlayer {

    // runs the search off the main thread, then plays what it found
    private static void playSongs(final MusicService service, final SongProvider provider, final boolean shuffle) {

        final AsyncTask<Void, Void, Pair<List<Song>, Throwable>> task = new AsyncTask<Void, Void, Pair<List<Song>, Throwable>>() {

            // Catches Throwable, not just Exception, so any failure in a provider comes back as
            // the pair's second element instead of ending the worker thread. This includes the
            // RuntimeException the genre and playlist lookups wrap around theirs.
            protected Pair<List<Song>, Throwable> loadSongs(Void... params) {
                try {
                    return new Pair<>(provider.getSongs(), null);
                } catch (Throwable t) {
                    return new Pair<>(null, t);
                }
            }

            protected void deliverResult(Pair<List<Song>, Throwable> pair) {
                // results is null when the provider threw or returned null; a null list and an
                // empty list both fall through to the error or toast branches.
                List<Song> results = pair.first;

                // A failed search and an empty search are told apart only by pair.second. A
                // provider that logs its own exception, as the genre and playlist lookups do,
                // rethrows it so the failure is still reported.
                if (results != null && results.size() > 0) {
                    if (shuffle) {
                        service.setQueueIds(PlayQueueUtils.toIds(results));
                        // setQueueIds receives the ids taken before the shuffle. The shuffled
                        // list then only decides the order passed to setQueueFrom, starting at
                        // index 0.
                        Collections.shuffle(results);
                        service.setQueueFrom(results, 0, true);
                    } else {
                        PlayQueueUtils.playSongFrom(service, results, null);
                    }
                } else if (pair.second != null) {
                    // Reached only when no songs came back and the provider threw; the Throwable
                    // itself is passed along with the message id.
                    AppUtils.showErrorById(service, R.string.operation_failed, pair.second, true);
                } else {
                    Toast.makeText(service, R.string.no_result, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected Pair<List<Song>, Throwable> doInBackground(Void... params) {
                // Runs on the AsyncTask worker thread, so the provider's content resolver queries
                // stay off the main thread.
                return loadSongs(params);
            }

            @Override
            protected void onPostExecute(Pair<List<Song>, Throwable> result) {
                // Runs on the main thread, which is why the queue calls and the toast live in
                // deliverResult rather than in loadSongs.
                deliverResult(result);
            }
        };

        // playSongs returns at once; playback or the message only happens later, when
        // onPostExecute fires.
        task.executeOnExecutor(ThreadPools.serialExecutor);
    }

    /**
     * extras must be non-null because getString is called on it directly. A focus that matches
     * none of the branches below does nothing at all: no search, no playback and no message.
     */
    public static void playFromSearch(final MusicService service, String query, Bundle extras) {
        String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

        final String genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
        final String playlist = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);

        final String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        final String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);

        final String title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);

        // With no focus, an empty query shuffles the whole library, and any other query becomes a
        // title search narrowed by the artist and album extras.
        if (focus == null) {
            if (TextUtils.isEmpty(query)) {
                // no query: shuffle all songs
                playSongs(service, new SongProvider() {

                    @Override
                    public List<Song> getSongs() {
                        return MediaLibrary.querySongs(service, false);
                    }

                }, true);
            } else {
                playSongs(service, new TitleSearchProvider(service, query, artist, album), false);
            }
        } else if (focus.compareTo("vnd.android.cursor.item/*") == 0) {
            if (TextUtils.isEmpty(query)) {
                List<Song> tracks = service.getQueue();
                int index = service.getQueueIndex();

                // The bounds check covers an empty queue and a negative index. Only a position
                // inside the queue calls play() on it; otherwise the whole library is shuffled as
                // in the unfocused case.
                if (index >= 0 && index < tracks.size()) {
                    service.play();
                } else {
                    playSongs(service, new SongProvider() {

                        @Override
                        public List<Song> getSongs() {
                            return MediaLibrary.querySongs(service, false);
                        }

                    }, true);
                }

            } else {
                playSongs(service, new TitleSearchProvider(service, query, artist, album), false);
            }

        } else if (focus.compareTo(MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE) == 0) {
            // Genre focus: resolves the genre extra to a genre id by name, then loads that genre's
            // songs. An empty genre extra skips the query and returns null.
            playSongs(service, new SongProvider() {

                @Override
                public List<Song> getSongs() {
                    List<Song> songs = null;
                    if (!TextUtils.isEmpty(genre)) {
                        Cursor cursor = null;
                        try {
                            cursor = service.getContentResolver().query(
                                    MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null,
                                    null, null);

                            if (cursor != null) {
                                Genre matched = null;
                                // Stops at the first row whose name equals the extra ignoring
                                // case, so "rock" matches "Rock". Without a match songs stays
                                // null, which ends as the no-result toast.
                                while (cursor.moveToNext()) {
                                    String name = cursor.getString(1);
                                    if (genre.equalsIgnoreCase(name)) {
                                        matched = new Genre();
                                        matched.id = cursor.getLong(0);
                                        matched.name = name;
                                        break;
                                    }
                                }

                                if (matched != null) {
                                    songs = MediaLibrary.querySongsByGenre(service, matched);
                                }
                            }

                        } catch (Exception e) {
                            AppLog.logException(e);
                            // Logged here and rethrown unchecked so loadSongs still receives it
                            // and deliverResult shows the failure message.
                            throw new RuntimeException(e);
                        } finally {
                            // Runs after both success and failure, so the cursor is closed even
                            // when querySongsByGenre throws.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    return songs;
                }
            }, false);

        } else if (focus.compareTo(MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE) == 0) {
            // Artist and album foci share one provider, which tries artist plus album, then artist
            // alone, then album alone.
            playSongs(service, new ArtistAlbumProvider(service, artist, album), false);

        } else if (focus.compareTo(MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE) == 0) {
            playSongs(service, new ArtistAlbumProvider(service, artist, album), false);

        } else if (focus.compareTo(MediaStore.Audio.Media.ENTRY_CONTENT_TYPE) == 0) {
            // The title extra wins over the raw query. For example, with title null and query
            // "yesterday", the search term is "yesterday".
            playSongs(service, new TitleSearchProvider(service, title == null ? query : title, artist, album), false);

        } else if (focus.compareTo(MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE) == 0) {
            // Playlist focus mirrors the genre lookup: first case-insensitive name match, then
            // that playlist's songs, with null when the extra is empty or nothing matches.
            playSongs(service, new SongProvider() {

                @Override
                public List<Song> getSongs() {
                    List<Song> songs = null;
                    if (!TextUtils.isEmpty(playlist)) {
                        Cursor cursor = null;
                        try {
                            cursor = service.getContentResolver().query(
                                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null,
                                    null, null);

                            if (cursor != null) {
                                Playlist matched = null;
                                while (cursor.moveToNext()) {
                                    String name = cursor.getString(1);
                                    if (playlist.equalsIgnoreCase(name)) {
                                        matched = new Playlist();
                                        matched.id = cursor.getLong(0);
                                        matched.name = name;
                                        break;
                                    }
                                }

                                if (matched != null) {
                                    songs = MediaLibrary.querySongsByPlaylist(service.getContentResolver(), matched);
                                }
                            }

                        } catch (Exception e) {
                            AppLog.logException(e);
                            throw new RuntimeException(e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    return songs;
                }
            }, false);

        }

    }

    /**
     * Searches by title, then narrows the hits by the artist and album extras as case-insensitive
     * substrings, loosening the filter when it would leave nothing.
     */
    static class TitleSearchProvider implements SongProvider {

        private MusicService service;
        private String title, artist, album;

        public TitleSearchProvider(MusicService service, String title, String artist, String album) {
            this.service = service;
            // The title is stored as given and passed to searchSongs unchanged; only artist and
            // album are lowercased.
            this.title = title;
            this.artist = artist == null ? null : artist.toLowerCase(Locale.getDefault());
            this.album = album == null ? null : album.toLowerCase(Locale.getDefault());
        }

        @Override
        public List<Song> getSongs() {
            List<Song> songs = new ArrayList<>();

            if (!TextUtils.isEmpty(title)) {
                // Without a title nothing is searched, so songs stays empty and an empty list is
                // returned whatever artist and album hold.
                MediaLibrary.searchSongs(service, title, songs, Integer.MAX_VALUE);

            }

            if (!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(album)) {
                List<Song> finalSongs = new ArrayList<>(); // matching artist and album

                for (Song song : songs) {
                    // The song fields are lowercased, and the artist and album values from the
                    // extras were lowercased in the constructor, so case does not affect this
                    // contains check.
                    if (!TextUtils.isEmpty(artist)
                            && (song.artist == null || !song.artist.toLowerCase(Locale.getDefault()).contains(artist))) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(album)
                            && (song.album == null || !song.album.toLowerCase(Locale.getDefault()).contains(album))) {
                        continue;
                    }
                    finalSongs.add(song);
                }

                // Fallback to artist alone. For example, with artist "abba" and album "gold", if
                // hit A has artist ABBA on another album and hit B is on Gold by someone else, the
                // strict pass keeps nothing and this pass returns [A]. When artist is empty this
                // pass copies every hit.
                if (finalSongs.isEmpty()) {
                    for (Song song : songs) {
                        if (!TextUtils.isEmpty(artist)
                                && (song.artist == null || !song.artist.toLowerCase(Locale.getDefault()).contains(artist))) {
                            continue;
                        }
                        finalSongs.add(song);
                    }
                }

                // Album-only pass. Because an empty artist makes the previous pass keep every hit,
                // this loop only adds songs when an artist was given and none of the hits matched
                // it.
                if (finalSongs.isEmpty()) {
                    for (Song song : songs) {
                        if (!TextUtils.isEmpty(album)
                                && (song.album == null || !song.album.toLowerCase(Locale.getDefault()).contains(album))) {
                            continue;
                        }
                        finalSongs.add(song);
                    }
                }

                // If every pass came up empty, the unfiltered title hits are returned rather than
                // nothing.
                if (!finalSongs.isEmpty()) {
                    songs = finalSongs;
                }
            }

            return songs;
        }

    }

    /**
     * Builds SQL selections on the media table and returns the first non-empty result of three
     * queries: artist and album together, artist alone, then album alone. Each query is limited to
     * music rows with a positive duration.
     */
    static class ArtistAlbumProvider implements SongProvider {

        private MusicService service;
        private String artist, album;

        public ArtistAlbumProvider(MusicService service, String artist, String album) {
            this.service = service;
            this.artist = artist;
            this.album = album;
        }

        // doubles single quotes so the value stays inside its SQL string literal
        private static String escapeQuotes(String value) {
            return value.replace("'", "''");
        }

        @Override
        public List<Song> getSongs() {

            List<Song> songs;
            if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(album)) {
                // Album is wrapped in % wildcards but artist is not, so this tier needs the whole
                // artist value, ignoring case. For example, artist "abba" and album "gold" match
                // ABBA's "Gold: Greatest Hits" but not an artist named "Abba Tribute".
                String where = new StringBuilder().append(MediaStore.Audio.Media.IS_MUSIC).append("!=0").append(" AND ")
                        .append(MediaStore.Audio.Media.DURATION).append(">0").append(" AND ").append("UPPER(")
                        .append(MediaStore.Audio.Media.ALBUM).append(") LIKE + UPPER('%").append(escapeQuotes(album)).append("%')").append(" AND ")
                        .append("UPPER(").append(MediaStore.Audio.Media.ARTIST).append(") LIKE + UPPER('").append(escapeQuotes(artist)).append("')")
                        .toString();
                songs = MediaLibrary.querySongsWhere(service, where, "title ASC");

                if (songs != null && !songs.isEmpty()) {
                    return songs;
                }
            }

            // Reached when album is empty or the combined query found nothing; here the artist is
            // a substring match and the results are sorted by title.
            if (!TextUtils.isEmpty(artist)) {

                String where = new StringBuilder().append(MediaStore.Audio.Media.IS_MUSIC).append("!=0").append(" AND ")
                        .append(MediaStore.Audio.Media.DURATION).append(">0").append(" AND ").append("UPPER(")
                        .append(MediaStore.Audio.Media.ARTIST).append(") LIKE + UPPER('%").append(escapeQuotes(artist)).append("%')").toString();
                songs = MediaLibrary.querySongsWhere(service, where, "title ASC");

                if (songs != null && !songs.isEmpty()) {
                    return songs;
                }
            }

            if (!TextUtils.isEmpty(album)) {
                String where = new StringBuilder().append(MediaStore.Audio.Media.IS_MUSIC).append("!=0").append(" AND ")
                        .append(MediaStore.Audio.Media.DURATION).append(">0").append(" AND ").append("UPPER(")
                        .append(MediaStore.Audio.Media.ALBUM).append(") LIKE + UPPER('%").append(escapeQuotes(album)).append("%')").toString();
                // Album-only results are sorted by track number instead of title, so an album
                // plays in its own order.
                songs = MediaLibrary.querySongsWhere(service, where, "track ASC");

                if (songs != null && !songs.isEmpty()) {
                    return songs;
                }
            }
            // Returns null rather than an empty list; deliverResult treats both the same and shows
            // the no-result toast.
            return null;
        }

    }

    /**
     * getSongs is called on the background thread and may return null or an empty list for no
     * match, or throw for a failed lookup; playSongs handles each case differently.
     */
    interface SongProvider {
        public List<Song> getSongs();
    }

}
