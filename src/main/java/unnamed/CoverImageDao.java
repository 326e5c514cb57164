/*
 * Stores and looks up file paths of cover images for albums and artists in the album_image and
 * artist_image tables, reached through a SQLiteOpenHelper. Albums are keyed by album name plus
 * artist name, and artists by name alone. Each save first queries for an existing row, then
 * updates it or inserts a new one. Each read opens a cursor, copies the values out and closes the
 * cursor in a finally block. Query failures are logged and become null or partial results.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;

import java.util.Map;

public class CoverImageDao {

	/**
	 * Returns the data column of the first row that matches both name and artist, or null when an
	 * input is missing or empty, no row matches, or the query throws.
	 */
	public static String getAlbumImagePath(SQLiteOpenHelper helper, Album album) {
		if (helper == null || album == null || TextUtils.isEmpty(album.name) || TextUtils.isEmpty(album.artist))
			return null;

		String path = null;
		Cursor cursor = null;

		try {
			// sqlEscapeString wraps each value in single quotes and doubles any embedded quote, so
			// a name such as Don't becomes 'Don''t' inside the WHERE clause.
			cursor = helper.getReadableDatabase().query("album_image", new String[] { "data" },
					"album" + "=" + DatabaseUtils.sqlEscapeString(album.name) + " AND " + "artist" + "="
							+ DatabaseUtils.sqlEscapeString(album.artist),
					null, null, null, null);

			// moveToFirst returns false on an empty result, which leaves path null; if duplicate
			// rows exist, only the first one returned is used.
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return path;

	}

	/**
	 * Same lookup as the album version, but matched on artist name alone against artist_image.
	 */
	public static String getArtistImagePath(SQLiteOpenHelper helper, Artist artist) {
		if (helper == null || artist == null || TextUtils.isEmpty(artist.name))
			return null;

		String path = null;
		Cursor cursor = null;

		try {
			cursor = helper.getReadableDatabase().query("artist_image", new String[] { "data" },
					"artist" + "=" + DatabaseUtils.sqlEscapeString(artist.name), null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return path;

	}

	// return the map with keys as string "album$artist"
	static Map<String, String> getAlbumImagePaths(SQLiteOpenHelper helper) {
		// Returns null for a null helper but an empty or partial map when the query fails, so
		// callers must handle both cases.
		if (helper == null)
			return null;

		Map<String, String> map = new ArrayMap<>();
		Cursor cursor = null;

		try {

			cursor = helper.getReadableDatabase().query("album_image", new String[] { "album", "artist", "data" }, null,
					null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String album = cursor.getString(0);
					String artist = cursor.getString(1);
					String path = cursor.getString(2);
					// Example: a row with album Blue and artist Joni becomes key Blue$Joni; a
					// later row with the same pair overwrites the earlier one in the map.
					map.put(album + "$" + artist, path);
				}
			}

		} catch (Throwable e) {
			AppLog.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return map;

	}

	public static void saveAlbumImage(SQLiteOpenHelper helper, Album album, String path) {
		if (helper == null || album == null || TextUtils.isEmpty(path) || TextUtils.isEmpty(album.name) || TextUtils.isEmpty(album.artist))
			return;

		Cursor cursor = null;

		try {
			String where = "album" + "=" + DatabaseUtils.sqlEscapeString(album.name) + " AND " + "artist" + "="
					+ DatabaseUtils.sqlEscapeString(album.artist);
			// The existence check goes through the readable database and the write goes through
			// the writable one; the cursor is only counted, never read.
			cursor = helper.getReadableDatabase().query("album_image", new String[] { "data" }, where, null, null, null, null);

			ContentValues values = new ContentValues();
			values.put("data", path);

			// A count above zero means a row for this album and artist exists, and update then
			// rewrites data on every row that matches the same where clause.
			if (cursor != null && cursor.getCount() > 0) {
				// existed, update
				helper.getWritableDatabase().update("album_image", values, where, null);
			} else {
				// insert
				values.put("album", album.name);
				// The key columns are set only on insert, because update finds its rows through
				// the where clause.
				values.put("artist", album.artist);
				helper.getWritableDatabase().insert("album_image", null, values);
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Artist counterpart of saveAlbumImage, keyed by artist name alone.
	 */
	public static void saveArtistImage(SQLiteOpenHelper helper, Artist artist, String path) {
		if (helper == null || artist == null || TextUtils.isEmpty(path) || TextUtils.isEmpty(artist.name))
			return;

		Cursor cursor = null;

		try {
			String where = "artist" + "=" + DatabaseUtils.sqlEscapeString(artist.name);
			cursor = helper.getReadableDatabase().query("artist_image", new String[] { "data" }, where, null, null, null, null);

			ContentValues values = new ContentValues();
			values.put("data", path);

			if (cursor != null && cursor.getCount() > 0) {
				// existed, update
				helper.getWritableDatabase().update("artist_image", values, where, null);
			} else {
				// insert
				values.put("artist", artist.name);
				helper.getWritableDatabase().insert("artist_image", null, values);
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Maps each artist name to its image path; it returns null for a null helper and an empty or
	 * partial map if the query fails.
	 */
	static Map<String, String> getArtistImagePaths(SQLiteOpenHelper helper) {
		if (helper == null)
			return null;

		Map<String, String> map = new ArrayMap<>();
		Cursor cursor = null;

		try {

			cursor = helper.getReadableDatabase().query("artist_image", new String[] { "artist", "data" }, null, null, null, null,
					null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String artist = cursor.getString(0);
					String path = cursor.getString(1);
					map.put(artist, path);
				}
			}

		} catch (Throwable e) {
			AppLog.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return map;

	}
}
