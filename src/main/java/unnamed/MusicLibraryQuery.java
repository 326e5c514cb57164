/*
 * Builds song lists and smart playlist counts by combining the device's MediaStore audio library
 * with a local SQLite table, play_history, which holds a play count and a last-played time in
 * seconds per audio id. recordPlay adds or increments rows, and removePlayHistory deletes them.
 * The most-played and recently-played queries read up to 50 audio ids from that table and resolve
 * them against a full library scan. They also delete rows whose song no longer exists. The
 * newly-added list and count come straight from MediaStore, filtered to music added in the past
 * week. Errors are logged and yield empty or partial results.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.util.LongSparseArray;

import com.draravel.play.model.Playlist;
import com.draravel.play.model.SmartPlaylist;
import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.List;

public class MusicLibraryQuery
{

    // -------------------------------------------------------------------------
    // Query newly added songs (last 7 days, sorted by date descending)
    // -------------------------------------------------------------------------

    public static List<Song> queryNewlyAddedSongs(ContentResolver resolver)
    {
        // Returns songs marked as music with a positive duration added within the last seven days,
        // newest first. It returns an empty list if the resolver is null or the query fails.
        List<Song> list = new ArrayList<Song>();
        if (resolver == null)
            return list;

        Cursor cursor = null;
        try
        {
            String[] cols = {Media._ID, Media.TITLE, Media.DATA, Media.DURATION,
                    Media.ARTIST, Media.ARTIST_ID, Media.ALBUM, Media.ALBUM_ID};
            // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000 before
            // subtracting 604,800 seconds; at 1,700,000,000,000 ms the cutoff is 1,700,000,000 -
            // 604,800 = 1,699,395,200.
            long weekAgo = System.currentTimeMillis() / 1000 - 7 * 24 * 3600;
            // limit=50 is attached to the URI as an encoded query because this query overload
            // takes no limit argument; whether it caps the rows depends on the provider.
            cursor = resolver.query(
                    Media.EXTERNAL_CONTENT_URI.buildUpon().encodedQuery("limit=50").build(),
                    cols,
                    Media.IS_MUSIC + "!=0 AND " + Media.DURATION + ">0 AND " + Media.DATE_ADDED + ">" + weekAgo,
                    null,
                    Media.DATE_ADDED + " DESC");
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    Song s = new Song();
                    // Column indexes follow the order of cols above, so adding or reordering
                    // columns there means changing these reads too.
                    s.id = cursor.getLong(0);
                    s.title = cursor.getString(1);
                    s.path = cursor.getString(2);
                    s.duration = cursor.getLong(3);
                    s.artist = cursor.getString(4);
                    s.artistId = cursor.getLong(5);
                    s.album = cursor.getString(6);
                    s.albumId = cursor.getLong(7);
                    list.add(s);
                }
            }
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    // -------------------------------------------------------------------------
    // Query most played songs (top 50 from play_history)
    // -------------------------------------------------------------------------

    public static List<Song> queryMostPlayedSongs(ContentResolver resolver, SQLiteOpenHelper helper)
    {
        // Returns up to 50 songs by play count, highest first. The order comes from the history
        // query, not the library scan, because each id is looked up in the map in history order.
        List<Song> list = new ArrayList<Song>();
        if (resolver == null || helper == null)
            return list;

        Cursor historyCursor = null;
        LongList ids = new LongList();
        try
        {
            // Read top 50 audio_ids from play_history
            String[] cols = {"audio_id"};
            historyCursor = helper.getReadableDatabase().query(
                    "play_history", cols, null, null, null, null,
                    "played_times DESC", String.valueOf(50));
            if (historyCursor != null)
            {
                // All ids are copied out before any delete below runs, so removing stale rows
                // never happens while this cursor is still being read.
                while (historyCursor.moveToNext())
                    ids.add(historyCursor.getLong(0));
            }
            if (ids.size() > 0)
            {
                // Scans the whole library once and matches by id, instead of querying MediaStore
                // once per history entry.
                LongSparseArray<Song> songs = queryAllSongs(resolver);
                for (int i = 0; i < ids.size(); i++)
                {
                    long id = ids.get(i);
                    Song s = songs.get(id);
                    // A history id with no current song is skipped and its row deleted. The list
                    // can then hold fewer than 50 songs even when the table has more rows, and
                    // later calls no longer see that id.
                    if (s != null)
                    {
                        list.add(s);
                    } else
                    {
                        // Song no longer exists, clean it up
                        helper.getWritableDatabase().delete(
                                "play_history",
                                "audio_id=" + id, null);
                    }
                }
            }
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (historyCursor != null) historyCursor.close();
        }
        return list;
    }

    // -------------------------------------------------------------------------
    // Query smart playlists metadata
    // -------------------------------------------------------------------------

    public static List<Playlist> querySmartPlaylists(Context context, SQLiteOpenHelper helper)
    {
        // Builds up to four entries in a fixed order: favorites, most played, recently played,
        // newly added. Each has its own try block, so a failing query drops only that entry rather
        // than the whole list.
        List<Playlist> list = new ArrayList<Playlist>();
        if (context == null || helper == null)
            return list;

        Cursor cursor = null;

        // 收藏
        String[] favCols = {"_id"};
        SmartPlaylist favPl = new SmartPlaylist(0);
        favPl.name = context.getString(R.string.favorites);
        try
        {
            cursor = helper.getReadableDatabase().query(
                    "favorites", favCols, null, null, null, null, null);
            // Counts every row in favorites, with no limit.
            favPl.songCount = cursor != null ? cursor.getCount() : 0;
            list.add(favPl);
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            // Resetting cursor to null keeps the next finally block from closing this already
            // closed cursor again when the next query throws before assigning it.
            if (cursor != null){ cursor.close(); cursor = null; }
        }

        // 最常播放
        String[] histCols = {"audio_id"};
        SmartPlaylist mostPl = new SmartPlaylist(2);
        mostPl.name = context.getString(R.string.most_played);
        try
        {
            cursor = helper.getReadableDatabase().query(
                    "play_history", histCols, null, null, null, null,
                    "played_times DESC", String.valueOf(50));
            // The count is capped at 50 by the query limit, the same cap queryMostPlayedSongs
            // uses. Rows for songs no longer in the library are still counted, since nothing is
            // pruned here.
            mostPl.songCount = cursor != null ? cursor.getCount() : 0;
            list.add(mostPl);
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (cursor != null){ cursor.close(); cursor = null; }
        }

        // 最近播放
        SmartPlaylist recentPl = new SmartPlaylist(1);
        recentPl.name = context.getString(R.string.recent_played);
        try
        {
            cursor = helper.getReadableDatabase().query(
                    "play_history", histCols, null, null, null, null,
                    "last_played DESC", String.valueOf(50));
            // Same table and limit as the most-played count, only ordered differently, so both
            // counts equal the smaller of the row count and 50.
            recentPl.songCount = cursor != null ? cursor.getCount() : 0;
            list.add(recentPl);
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (cursor != null){ cursor.close(); cursor = null; }
        }

        // 最近添加 (last 7 days)
        SmartPlaylist newPl = new SmartPlaylist(3);
        newPl.name = context.getString(R.string.newly_added);
        String[] cols = {Media._ID};
        // Uses the same seven-day cutoff in seconds, filter and limit as queryNewlyAddedSongs, so
        // this count follows that list's size.
        long weekAgo = System.currentTimeMillis() / 1000 - 7 * 24 * 3600;
        try
        {
            cursor = context.getContentResolver().query(
                    Media.EXTERNAL_CONTENT_URI.buildUpon().encodedQuery("limit=50").build(),
                    cols,
                    Media.IS_MUSIC + "!=0 AND " + Media.DURATION + ">0 AND " + Media.DATE_ADDED + ">" + weekAgo,
                    null, Media.DATE_ADDED + " DESC");
            newPl.songCount = cursor != null ? cursor.getCount() : 0;
            list.add(newPl);
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    // -------------------------------------------------------------------------
    // Record a song play
    // -------------------------------------------------------------------------

    public static void recordPlay(SQLiteOpenHelper helper, Song song)
    {
        if (song == null || helper == null)
            return;
        // Inserts a first-play row with played_times 1, or increments the existing count and
        // refreshes last_played. Both are stamped in seconds since the epoch.
        long audioId = song.id;
        Cursor cursor = null;
        try
        {
            cursor = helper.getReadableDatabase().query(
                    "play_history",
                    new String[]{"_id", "played_times"},
                    "audio_id=" + audioId, null, null, null, null);
            if (cursor != null)
            {
                if (cursor.getCount() == 0)
                {
                    ContentValues values = new ContentValues();
                    values.put("audio_id", audioId);
                    values.put("played_times", 1);
                    values.put("last_played", System.currentTimeMillis() / 1000);
                    helper.getWritableDatabase().insert("play_history", null, values);
                } else
                {
                    // The cursor starts before the first row, so moveToNext lands on the first
                    // match; only that row is updated.
                    cursor.moveToNext();
                    long hid = cursor.getLong(0);
                    int times = cursor.getInt(1);
                    ContentValues values = new ContentValues();
                    // A song played 4 times is written back as 5. The update targets the row's _id
                    // rather than audio_id.
                    values.put("played_times", times + 1);
                    values.put("last_played", System.currentTimeMillis() / 1000);
                    helper.getWritableDatabase().update(
                            "play_history", values,
                            "_id=" + hid, null);
                }
            }
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (cursor != null) cursor.close();
        }
    }

    /** Query all songs as a map keyed by audio_id */
    private static LongSparseArray<Song> queryAllSongs(ContentResolver resolver)
    {
        // Timing is recorded only when debug logging is on. markTime here and logTiming at the end
        // bracket the whole scan.
        if (AppLog.debugEnabled)
            AppLog.markTime();
        LongSparseArray<Song> list = new LongSparseArray<Song>();
        if (resolver != null)
        {
            Cursor cursor = null;
            try
            {
                String[] cols = {Media._ID, Media.TITLE, Media.DATA, Media.DURATION,
                        Media.ARTIST, Media.ARTIST_ID, Media.ALBUM, Media.ALBUM_ID};
                // Same music and positive-duration filter as the other queries, but with no date
                // cutoff or limit, so every matching song is loaded. The title order is lost once
                // songs are keyed by id.
                cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, cols,
                        Media.IS_MUSIC + "!=0 AND " + Media.DURATION + ">0",
                        null, Media.TITLE + " ASC");
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        Song s = new Song();
                        s.id = cursor.getLong(0);
                        s.title = cursor.getString(1);
                        s.path = cursor.getString(2);
                        s.duration = cursor.getLong(3);
                        s.artist = cursor.getString(4);
                        s.artistId = cursor.getLong(5);
                        s.album = cursor.getString(6);
                        s.albumId = cursor.getLong(7);
                        list.put(s.id, s);
                    }
                }
            } catch (Throwable t)
            {
                AppLog.logException(t);
            } finally
            {
                if (cursor != null) cursor.close();
            }
        }
        if (AppLog.debugEnabled)
            AppLog.logTiming("querySongs in PlaylistDAO");
        return list;
    }

    // -------------------------------------------------------------------------
    // Query recently played songs from play_history
    // -------------------------------------------------------------------------

    public static List<Song> queryRecentlyPlayedSongs(ContentResolver resolver, SQLiteOpenHelper helper)
    {
        // Works like queryMostPlayedSongs but orders history by last_played, newest first. It
        // returns up to 50 existing songs and deletes the rows of songs that are gone.
        List<Song> list = new ArrayList<Song>();
        if (resolver == null || helper == null)
            return list;
        Cursor historyCursor = null;
        LongList ids = new LongList();
        try
        {
            String[] cols = {"audio_id"};
            historyCursor = helper.getReadableDatabase().query(
                    "play_history", cols, null, null, null, null,
                    "last_played DESC", String.valueOf(50));
            if (historyCursor != null)
            {
                while (historyCursor.moveToNext())
                    ids.add(historyCursor.getLong(0));
            }
            if (ids.size() > 0)
            {
                LongSparseArray<Song> songs = queryAllSongs(resolver);
                for (int i = 0; i < ids.size(); i++)
                {
                    long id = ids.get(i);
                    Song s = songs.get(id);
                    if (s != null)
                    {
                        list.add(s);
                    } else
                    {
                        helper.getWritableDatabase().delete(
                                "play_history",
                                "audio_id=" + id, null);
                    }
                }
            }
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (historyCursor != null) historyCursor.close();
        }
        return list;
    }

    // -------------------------------------------------------------------------
    // Remove a song from play_history
    // -------------------------------------------------------------------------

    public static void removePlayHistory(SQLiteOpenHelper helper, Song song)
    {
        // Deletes every play_history row for the song's id, so the song leaves both the
        // most-played and recently-played lists. Errors are logged and otherwise ignored.
        if (helper == null || song == null)
            return;
        try
        {
            helper.getWritableDatabase().delete(
                    "play_history",
                    "audio_id=" + song.id, null);
        } catch (Throwable t)
        {
            AppLog.logException(t);
        }
    }
}
