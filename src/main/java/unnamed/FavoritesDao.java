/*
 * Keeps favorite songs as audio file paths in the favorites table and turns them into Song objects
 * through MediaLibrary. Reading the favorites also prunes stored paths that the media query no
 * longer returns, so the table shrinks to songs that are still found. Adding checks isFavorite
 * first to avoid duplicate rows.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesDao {

	public static List<Song> getFavoriteSongs(ContentResolver resolver, SQLiteOpenHelper helper) {

		if (resolver == null || helper == null) {
			// Returns a new mutable list rather than null when either dependency is missing.
			return new ArrayList<>();
		}

		List<Song> list;
		Cursor cursor = null;

		try {
			cursor = helper.getReadableDatabase().query("favorites", new String[] { "data" }, null, null, null, null, null);
			if (cursor != null) {
				// The set drops duplicate stored paths before the media lookup.
				Set<String> songPaths = new HashSet<>();

				while (cursor.moveToNext()) {
					songPaths.add(cursor.getString(0));
				}

				list = MediaLibrary.querySongsByPaths(resolver, songPaths);

				// cleanup entries from favorites which are not available in
				// audio table
				for (Song song : list) {
					// Example: stored paths a, b and c, with songs returned for a and c, leave b
					// in the set, and the loop below deletes b from favorites.
					songPaths.remove(song.path);
				}

				for (String path : songPaths) {
					helper.getWritableDatabase().delete("favorites", "data" + "=" + DatabaseUtils.sqlEscapeString(path), null);
				}

				Collections.sort(list, MediaComparators.songTitleComparator);

			} else {
				list = new ArrayList<>();
			}

		} catch (Throwable e) {
			AppLog.logException(e);
			// Any failure, including one during pruning or sorting, discards partial results and
			// returns an empty list.
			list = new ArrayList<>();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	public static void addFavorite(SQLiteOpenHelper helper, String path) {
		if (helper == null || TextUtils.isEmpty(path))
			return;

		if (isFavorite(helper, path)) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("data", path);
		helper.getWritableDatabase().insert("favorites", "data", values);
	}

	public static boolean isFavorite(SQLiteOpenHelper helper, String path) {
		if (helper == null || TextUtils.isEmpty(path))
			return false;

		boolean result = false;

		Cursor cursor = null;

		try {
			cursor = helper.getReadableDatabase().query("favorites", new String[] { "_id" },
					"data" + "=" + DatabaseUtils.sqlEscapeString(path), null, null, null, null);
			if (cursor != null) {
				// The check is based on the row count; a failed query is logged and reported as
				// not a favorite, so addFavorite would then insert.
				result = cursor.getCount() > 0;
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public static void removeFavorite(SQLiteOpenHelper helper, String path) {
		if (helper == null || TextUtils.isEmpty(path))
			return;

		// Deletes every row with this exact path, including any duplicates.
		helper.getWritableDatabase().delete("favorites", "data" + "=" + DatabaseUtils.sqlEscapeString(path), null);
	}

}
