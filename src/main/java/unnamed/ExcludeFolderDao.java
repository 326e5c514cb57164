/*
 * Keeps folder paths in the exclude_folder table. It reads them back sorted, adds a path only when
 * no row already holds it, and deletes by exact path match. Read failures are logged, while add
 * and remove let database exceptions reach the caller.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExcludeFolderDao {

	public static List<String> getExcludedFolders(SQLiteOpenHelper helper) {
		if (helper == null) {
			// A null helper yields Collections.emptyList, which is immutable, unlike the ArrayList
			// returned otherwise.
			return Collections.emptyList();
		}

		List<String> list = new ArrayList<String>();
		Cursor cursor = null;

		try {
			cursor = helper.getReadableDatabase().query("exclude_folder", new String[] { "data" }, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String value = cursor.getString(0);
					list.add(value);
				}
			}

		} catch (Throwable e) {
			AppLog.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Sorted by String natural order, which is case-sensitive, so /Music sorts before
		// /downloads.
		Collections.sort(list);

		return list;
	}

	public static void addExcludedFolder(SQLiteOpenHelper helper, String folder) {
		if (helper == null || TextUtils.isEmpty(folder))
			return;

		Cursor cursor = null;

		try {
			// Only the count matters here; the early return inside try still runs the finally
			// block, so the cursor is closed.
			cursor = helper.getReadableDatabase().query("exclude_folder", new String[] { "_id" },
					"data" + "=" + DatabaseUtils.sqlEscapeString(folder), null, null, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0)
					return;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		ContentValues values = new ContentValues();
		values.put("data", folder);
		// insert is given data as its nullColumnHack, but values always holds data here, because
		// empty folders return early.
		helper.getWritableDatabase().insert("exclude_folder", "data", values);
	}

	public static void removeExcludedFolder(SQLiteOpenHelper helper, String folder) {
		if (helper == null || TextUtils.isEmpty(folder))
			return;

		helper.getWritableDatabase().delete("exclude_folder", "data" + "=" + DatabaseUtils.sqlEscapeString(folder), null);
	}
}
