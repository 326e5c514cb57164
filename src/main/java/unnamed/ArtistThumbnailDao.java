/*
 * Stores and looks up artist thumbnail file paths in a local SQLite table, artist_thumbnail, where
 * each row links an artist name and artist id to a path in the data column. Lookups, saves and
 * deletes match a row on both name and id. Each of them first rejects a null helper or artist, an
 * empty name, or MediaStore's unknown-artist string. Saving updates a matching row or inserts a
 * new one, then removes the replaced file from disk. A bulk read builds a map of every stored
 * path. Database errors are logged and give null, no change, or zero.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.draravel.play.model.Artist;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ArtistThumbnailDao
{

    /**
     * Returns the stored path for this exact name and id pair, or null when the guards reject the
     * artist, no row matches, or the query throws. The return inside the try still runs the
     * finally block, so the cursor is closed on every path.
     */
    static String getThumbnailPath(SQLiteOpenHelper helper, Artist artist)
    {
        if (helper == null || artist == null || TextUtils.isEmpty(artist.name)
                || MediaStore.UNKNOWN_STRING.equals(artist.name))
            return null;

        Cursor cursor = null;
        String thumbPath = null;

        try
        {
            String[] fromCols = new String[]{"data"};
            // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
            // O'Brien becomes 'O''Brien' and stays one literal. The id is numeric and is
            // concatenated as is.
            String cond = "artist="
                    + DatabaseUtils.sqlEscapeString(artist.name) + " AND "
                    + "artist_id=" + artist.id;
            cursor = helper.getReadableDatabase().query(
                    "artist_thumbnail", fromCols, cond, null, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                // Only the first matching row is read; further rows with the same name and id are
                // ignored.
                thumbPath = cursor.getString(0);
                return thumbPath;
            }
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns null only when the helper is null. A failed query instead returns whatever rows were
     * read before the error, possibly an empty map.
     */
    static Map<String, String> getThumbnailMap(SQLiteOpenHelper helper)
    {
        if (helper == null)
            return null;
        Map<String, String> map = new HashMap<String, String>();
        Cursor cursor = null;
        try
        {
            String[] cols = new String[]{
                    "artist",
                    "artist_id",
                    "data"};
            cursor = helper.getReadableDatabase().query(
                    "artist_thumbnail", cols, null, null, null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // Column indexes follow the order of cols. For artist id 12 named Adele the
                    // key is 12$Adele; if two rows share a key, the row read later wins.
                    String artistName = cursor.getString(0);
                    long artistId = cursor.getLong(1);
                    String thumbPath = cursor.getString(2);
                    // Keyed by "<artistId>$<artistName>"
                    map.put(artistId + "$" + artistName, thumbPath);
                }
            }
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return map;
    }

    /**
     * Does nothing unless the artist has a usable name and a non-empty thumbnail path.
     */
    public static void saveThumbnail(SQLiteOpenHelper helper, Artist artist)
    {
        if (helper == null || artist == null || TextUtils.isEmpty(artist.name)
                || MediaStore.UNKNOWN_STRING.equals(artist.name) || TextUtils.isEmpty(artist.thumbnail))
            return;

        Cursor cursor = null;
        String oldThumbPath = null;

        try
        {
            String[] fromCols = new String[]{"data"};
            String cond = "artist="
                    + DatabaseUtils.sqlEscapeString(artist.name) + " AND "
                    + "artist_id=" + artist.id;
            // This read decides between update and insert, and also captures the old path so that
            // file can be removed afterwards.
            cursor = helper.getReadableDatabase().query(
                    "artist_thumbnail", fromCols, cond, null, null, null, null);

            ContentValues values = new ContentValues();
            values.put("data", artist.thumbnail);

            if (cursor != null && cursor.moveToFirst())
            {
                oldThumbPath = cursor.getString(0);
                helper.getWritableDatabase().update(
                        "artist_thumbnail", values, cond, null);
            } else
            {
                // Name and id are added only on insert; an update leaves them as they are, because
                // its condition already matched them.
                values.put("artist", artist.name);
                values.put("artist_id", artist.id);
                helper.getWritableDatabase().insert(
                        "artist_thumbnail", null, values);
            }

            // The old file is deleted only after the row has been repointed, and any failure is
            // ignored. If the new path is the same as the old one, the file is kept.
            if (oldThumbPath != null && !oldThumbPath.equals(artist.thumbnail))
            {
                try
                {
                    File oldFile = new File(oldThumbPath);
                    oldFile.delete();
                } catch (Throwable ignored)
                {
                }
            }
        } catch (Throwable t)
        {
            AppLog.logException(t);
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Removes only the database row, not the file its path points to. Returns the number of rows
     * deleted, which is 0 when the guards fail or the delete throws.
     */
    public static int deleteThumbnail(SQLiteOpenHelper helper, Artist artist)
    {
        if (helper == null || artist == null || TextUtils.isEmpty(artist.name)
                || MediaStore.UNKNOWN_STRING.equals(artist.name))
            return 0;

        int deleted = 0;
        try
        {
            String cond = "artist="
                    + DatabaseUtils.sqlEscapeString(artist.name) + " AND "
                    + "artist_id=" + artist.id;
            deleted = helper.getWritableDatabase().delete(
                    "artist_thumbnail", cond, null);
        } catch (Throwable t)
        {
            AppLog.logException(t);
        }
        return deleted;
    }
}
