/*
 * Supplies the SQLiteOpenHelper that the static DAO methods take as input.
 */
package unnamed;

import android.database.sqlite.SQLiteOpenHelper;

public interface DatabaseHelperProvider {

	public SQLiteOpenHelper getDatabaseHelper();

}
