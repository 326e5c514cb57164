/*
 * PriorityTask subclasses, most of them abstract, that each load one kind of media data for a
 * given artist, album, folder, genre, playlist or song. Each one keeps its Context behind a
 * WeakReference and runs its query from runInBackground. In onPostExecute it casts the result and
 * passes it on only when it is non-null, so a collected context or a null query result produces no
 * callback. Subclasses receive the data by overriding onArtistLoaded or onSongsLoaded, while
 * AlbumLoader calls an AlbumSongListener instead.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Folder;
import com.draravel.play.model.Genre;
import com.draravel.play.model.Playlist;
import com.draravel.play.model.SmartPlaylist;
import com.draravel.play.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaLoaders {

    /**
     * Loads one artist by id; subclasses receive it through onArtistLoaded.
     */
    public static abstract class ArtistLoader extends PriorityTask {
        /**
         * Weak, so a pending task does not keep the context alive; once it is collected,
         * loadInBackground returns null without querying.
         */
        private final WeakReference<Context> contextRef;
        private final long artistId;

        public ArtistLoader(Context context, long artistId, int priority) {
            super(priority);
            this.contextRef = new WeakReference<Context>(context);
            this.artistId = artistId;
        }

        protected final Artist loadInBackground(Void... params) {
            Context context = contextRef.get();
            return context == null ? null
                    : MediaLibrary.queryArtistById(context, artistId);
        }

        /**
         * Bridges the untyped task entry point to the typed overload; the raw task is started with
         * an Object array, which is not a Void array, so the arguments are not passed on.
         */
        @Override
        protected Object runInBackground(Object[] params) {
            return loadInBackground();
        }

        protected abstract void onArtistLoaded(final Artist artist);

        /**
         * Drops a null result, so onArtistLoaded implementations never receive null.
         */
        protected final void deliverResult(final Artist artist) {
            if (artist != null) {
                onArtistLoaded(artist);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is cast to Artist, so any other non-null type would throw
            // ClassCastException here.
            deliverResult((Artist) result);
        }
    }

    /**
     * Loads an album's songs in the order read from the albumSort preference.
     */
    public static abstract class AlbumSongLoader extends
            PriorityTask {
        private final WeakReference<Context> contextRef;
        private final Album album;

        public AlbumSongLoader(Context context, Album album, int priority) {
            super(priority);
            this.contextRef = new WeakReference<Context>(context);
            this.album = album;
        }

        /**
         * Like the other loaders, this calls the no-argument overload and ignores params.
         */
        @Override
        protected Object runInBackground(Object[] params) {
            return loadInBackground();
        }

        protected final List<Song> loadInBackground(Void... params) {
            Context context = contextRef.get();
            // Checked before the preferences are read, because both the preferences and the query
            // need the context.
            if (context == null) {
                return null;
            } else {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // The sort order comes from the albumSort preference, 0 when it was never saved,
                // and is passed unchanged to the album query.
                int sortOrder = sp.getInt("albumSort", 0);
                return MediaLibrary.querySongsByAlbum(context, album,
                        sortOrder);
            }
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        protected final void deliverResult(final List<Song> songs) {
            if (songs != null) {
                onSongsLoaded(songs);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Raw List cast: element types are not checked here, so a list of the wrong type fails
            // only where its songs are read.
            deliverResult((List) result);
        }
    }

    public static abstract class ArtistSongLoader extends PriorityTask {
        private final WeakReference<Context> contextRef;
        private final Artist artist;

        public ArtistSongLoader(Context context, Artist artist, int priority) {
            super(priority);
            this.contextRef = new WeakReference<Context>(context);
            this.artist = artist;
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return loadInBackground();
        }

        protected final List<Song> loadInBackground(Void... params) {
            Context context = contextRef.get();
            return context == null ? null
                    : MediaLibrary.querySongsByArtist(context, artist);
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        protected final void deliverResult(final List<Song> songs) {
            if (songs != null) {
                onSongsLoaded(songs);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((List) result);
        }
    }

    /**
     * Loads the songs of a folder and forwards the recursive flag to the query unchanged.
     */
    public static abstract class FolderSongLoader extends PriorityTask {
        private final WeakReference<Context> contextRef;
        private final Folder folder;
        private final boolean recursive;

        public FolderSongLoader(Context context, Folder folder, int priority, boolean recursive) {
            super(priority);
            this.contextRef = new WeakReference<Context>(context);
            this.folder = folder;
            this.recursive = recursive;
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return loadInBackground();
        }

        protected final List<Song> loadInBackground(Void... params) {
            Context context = contextRef.get();
            return context == null ? null
                    : MediaLibrary.querySongsByFolder(context, folder, recursive);
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        protected final void deliverResult(final List<Song> songs) {
            if (songs != null) {
                onSongsLoaded(songs);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((List) result);
        }
    }

    public static abstract class GenreSongLoader extends PriorityTask {
        private final WeakReference<Context> contextRef;
        private final Genre genre;

        public GenreSongLoader(Context context, Genre genre, int priority) {
            super(priority);
            this.contextRef = new WeakReference<Context>(context);
            this.genre = genre;
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return loadInBackground();
        }

        protected final List<Song> loadInBackground(Void... params) {
            Context context = contextRef.get();
            return context == null ? null
                    : MediaLibrary.querySongsByGenre(context, genre);
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        protected final void deliverResult(final List<Song> songs) {
            if (songs != null) {
                onSongsLoaded(songs);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((List) result);
        }
    }

    /**
     * Loads the songs of either a regular playlist or a SmartPlaylist.
     */
    public static abstract class PlaylistSongLoader extends PriorityTask {
        private final WeakReference<Context> contextRef;
        private final Playlist playlist;

        public PlaylistSongLoader(Context context, Playlist playlist,
                                  int priority) {
            super(priority);
            this.contextRef = new WeakReference<Context>(context);
            this.playlist = playlist;
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return loadInBackground();
        }

        protected final List<Song> loadInBackground(Void... params) {
            Context context = contextRef.get();
            // Starts as null, so a collected context or an unmatched smart playlist type both lead
            // to no callback.
            List<Song> songs = null;

            if (context == null) {
                return songs;
            }

            // Smart playlists are resolved by their type code instead of the playlist query: 0
            // calls getFavoriteSongs, 1 recently played, 2 most played and 3 newly added. Any
            // other code leaves songs null.
            if (playlist instanceof SmartPlaylist) {
                // A database helper is available only when the context implements
                // DatabaseHelperProvider; otherwise null is passed to the queries that take one.
                SQLiteOpenHelper dbHelper = (context instanceof DatabaseHelperProvider) ? ((DatabaseHelperProvider) context)
                        .getDatabaseHelper() : null;
                int orderBy = ((SmartPlaylist) playlist).type;

                switch (orderBy) {
                    case 0:
                        songs = FavoritesDao.getFavoriteSongs(context.getContentResolver(), dbHelper);
                        break;
                    case 1:
                        songs = MusicLibraryQuery.queryRecentlyPlayedSongs(context.getContentResolver(), dbHelper);
                        break;
                    case 2:
                        songs = MusicLibraryQuery.queryMostPlayedSongs(context.getContentResolver(), dbHelper);
                        break;
                    case 3:
                        // The newly added query uses only the content resolver, not the helper.
                        songs = MusicLibraryQuery.queryNewlyAddedSongs(context.getContentResolver());
                        break;
                    default:
                        break;
                }
            } else {
                songs = MediaLibrary.querySongsByPlaylist(
                        context.getContentResolver(), playlist);
            }

            return songs;
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        protected final void deliverResult(final List<Song> songs) {
            if (songs != null) {
                onSongsLoaded(songs);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((List) result);
        }
    }

    /**
     * Unlike the abstract loaders, this class is final and reports through a listener passed in.
     * It holds that listener strongly, while only the context is weak.
     */
    public static final class AlbumLoader extends PriorityTask {
        private final WeakReference<Context> contextRef;
        private final AlbumSongListener listener;
        private final Song song;

        protected final Album loadInBackground(Void... params) {
            Context context = contextRef.get();
            return context == null ? null : MediaLibrary.albumOfSong(context,
                    song);
        }

        public AlbumLoader(Context context, Song song,
                           AlbumSongListener listener, int priority) {
            super(priority);
            this.contextRef = new WeakReference<Context>(context);
            this.song = song;
            this.listener = listener;
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return loadInBackground();
        }

        /**
         * A null album, from a collected context or a null lookup result, means the listener is
         * never called.
         */
        protected final void deliverResult(final Album album) {
            if (album != null) {
                // The original song is passed back together with its album, so the listener gets
                // both values.
                listener.onAlbumSongSelected(album, song);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Album) result);
        }
    }

    /**
     * Receives the album that AlbumLoader found for a song, together with that song.
     */
    public interface AlbumSongListener {
        void onAlbumSongSelected(final Album album, final Song song);
    }

}
