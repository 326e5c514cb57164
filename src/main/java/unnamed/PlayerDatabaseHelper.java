/*
 * Opens the player.db SQLite file and defines its six tables: play history, album and artist image
 * paths, excluded folders, favorites and artist thumbnails. A fresh database gets every table in
 * onCreate, while an older one is brought forward step by step in onUpgrade. Every create
 * statement uses IF NOT EXISTS, so running one against an existing table does nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayerDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old version on the next
	 * open, so each new version needs a matching step there.
	 */
	private static final int VERSION = 4;

	public PlayerDatabaseHelper(Context context) {
		super(context, "player.db", null, VERSION);
	}

	private static void createPlayHistoryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS play_history (" + "_id" + " INTEGER PRIMARY KEY,"
				+ "audio_id" + " INTEGER," // id in audio table
				+ "played_times" + " INTEGER," // number of
												// played times
				+ "last_played" + " INTEGER" // last played time
				+ ")");
	}

	private static void createAlbumImageTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS album_image (" + "_id" + " INTEGER PRIMARY KEY," + "album" + " TEXT,"
				+ "artist" + " TEXT," + "data" + " TEXT" // path to the album image
				+ ")");
	}

	private static void createArtistImageTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS artist_image (" + "_id" + " INTEGER PRIMARY KEY," + "artist" + " TEXT,"
				+ "data" + " TEXT" // path to the artist image
				+ ")");
	}

	private static void createExcludeFolderTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS exclude_folder (" + "_id" + " INTEGER PRIMARY KEY," + "data" + " TEXT" // path to the absolute folder
				+ ")");
	}

	private static void createFavoritesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS favorites (" + "_id" + " INTEGER PRIMARY KEY," + "data" + " TEXT" // path to the audio file
				+ ")");
	}

	private static void createArtistThumbnailTable(SQLiteDatabase db) {
		// Unlike artist_image, this table also keeps an integer artist_id next to the artist name.
		db.execSQL("CREATE TABLE IF NOT EXISTS artist_thumbnail (" + "_id" + " INTEGER PRIMARY KEY," + "artist" + " TEXT," + "artist_id" + " INTEGER," + "data" + " TEXT"
				+ ")");
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		createPlayHistoryTable(db);
		createAlbumImageTable(db);
		createArtistImageTable(db);
		createExcludeFolderTable(db);
		createFavoritesTable(db);
		createArtistThumbnailTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Steps fall through by reassigning oldVersion. Starting from 1 creates exclude_folder,
		// favorites and artist_thumbnail, starting from 2 creates only the last two, and starting
		// from 3 creates only artist_thumbnail.
		if (oldVersion == 1) {
			createExcludeFolderTable(db);
			oldVersion = 2;
		}

		if (oldVersion == 2) {
			createFavoritesTable(db);
			oldVersion = 3;
		}

		if (oldVersion == 3) {
			createArtistThumbnailTable(db);
		}
	}

}
