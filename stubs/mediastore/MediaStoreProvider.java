package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media"), which nothing answers under
 * Robolectric. It keeps the audio rows on SQLite and answers the app's queries, inserts, updates
 * and deletes of content://media/external/audio/...: media[/id], albums[/id], artists[/id],
 * genres[/id][/members], playlists[/id][/members[/index]] (with the ?move=true update of
 * MediaStore.Audio.Playlists.Members.moveItem) and albumart[/album id], plus the "limit" query
 * parameter. A query with no sort order takes MediaStore's default order. Albums, artists and
 * genres are views over the audio rows; their ids are kept in key tables that triggers fill from
 * the rows' artist, album (with its album artist, or its folder when it has none) and genre.
 * MediaStore.scanFile's "scan_file" call, which MediaScannerConnection makes, runs MediaScanner.
 * The host registers it: Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;
	private static final int ALBUMS = 3;
	private static final int ALBUMS_ID = 4;
	private static final int ARTISTS = 5;
	private static final int ARTISTS_ID = 6;
	private static final int GENRES = 7;
	private static final int GENRES_ID = 8;
	private static final int GENRE_MEMBERS = 9;
	private static final int PLAYLISTS = 10;
	private static final int PLAYLISTS_ID = 11;
	private static final int PLAYLIST_MEMBERS = 12;
	private static final int PLAYLIST_MEMBERS_ID = 13;
	private static final int ALBUM_ART = 14;
	private static final int ALBUM_ART_ID = 15;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("media", "*/audio/media", AUDIO);
		MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
		MATCHER.addURI("media", "*/audio/albums", ALBUMS);
		MATCHER.addURI("media", "*/audio/albums/#", ALBUMS_ID);
		MATCHER.addURI("media", "*/audio/artists", ARTISTS);
		MATCHER.addURI("media", "*/audio/artists/#", ARTISTS_ID);
		MATCHER.addURI("media", "*/audio/genres", GENRES);
		MATCHER.addURI("media", "*/audio/genres/#", GENRES_ID);
		MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
		MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "*/audio/playlists/#", PLAYLISTS_ID);
		MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
		MATCHER.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MEMBERS_ID);
		MATCHER.addURI("media", "*/audio/albumart", ALBUM_ART);
		MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART_ID);
	}

	/** The audio columns that the members views show beside their own. */
	private static final String AUDIO_COLUMNS = "a._data, a._display_name, a._size, a.title, a.artist, a.album, a.album_artist, "
			+ "a.genre, a.year, a.track, a.duration, a.date_added, a.date_modified, a.is_music, a.is_alarm, a.is_notification, "
			+ "a.is_ringtone, a.artist_id, a.album_id, a.genre_id";

	/** An album is its name with its album artist, or with its folder when it has none. */
	private static final String ALBUM_OWNER = "IFNULL(NULLIF(new.album_artist, ''), rtrim(new._data, replace(new._data, '/', '')))";

	/** Gives a new or changed row the ids of its artist, album and genre. */
	private static final String ASSIGN_KEYS = " BEGIN"
			+ " INSERT OR IGNORE INTO artist_keys (name) SELECT new.artist WHERE new.artist IS NOT NULL;"
			+ " INSERT OR IGNORE INTO artist_keys (name) SELECT new.album_artist WHERE new.album_artist != '';"
			+ " INSERT OR IGNORE INTO album_keys (album, owner) SELECT new.album, " + ALBUM_OWNER + " WHERE new.album IS NOT NULL;"
			+ " INSERT OR IGNORE INTO genre_keys (name) SELECT new.genre WHERE new.genre != '';"
			+ " UPDATE audio SET artist_id = (SELECT _id FROM artist_keys WHERE name = new.artist),"
			+ " album_id = (SELECT _id FROM album_keys WHERE album = new.album AND owner = " + ALBUM_OWNER + "),"
			+ " genre_id = (SELECT _id FROM genre_keys WHERE name = new.genre) WHERE _id = new._id;"
			+ " END";

	private static final String[] SCHEMA = {
			"CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
					+ " title TEXT, artist TEXT DEFAULT '<unknown>', album TEXT DEFAULT '<unknown>', album_artist TEXT, genre TEXT,"
					+ " year INTEGER, track INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER,"
					+ " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
					+ " artist_id INTEGER, album_id INTEGER, genre_id INTEGER)",
			"CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE COLLATE NOCASE)",
			"CREATE TABLE album_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT NOT NULL COLLATE NOCASE,"
					+ " owner TEXT NOT NULL COLLATE NOCASE, UNIQUE (album, owner))",
			"CREATE TABLE genre_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE COLLATE NOCASE)",
			"CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER,"
					+ " date_modified INTEGER)",
			"CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER NOT NULL,"
					+ " audio_id INTEGER NOT NULL, play_order INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
			"CREATE TRIGGER audio_keys_insert AFTER INSERT ON audio" + ASSIGN_KEYS,
			"CREATE TRIGGER audio_keys_update AFTER UPDATE OF _data, artist, album, album_artist, genre ON audio" + ASSIGN_KEYS,
			"CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN DELETE FROM playlist_members WHERE audio_id = old._id; END",
			"CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN"
					+ " DELETE FROM playlist_members WHERE playlist_id = old._id; END",
			"CREATE TRIGGER genre_cleanup AFTER DELETE ON genre_keys BEGIN UPDATE audio SET genre = NULL WHERE genre_id = old._id; END",
			"CREATE VIEW albums AS SELECT g.*, (SELECT _id FROM artist_keys WHERE name = g.artist) AS artist_id,"
					+ " (SELECT _data FROM album_art WHERE album_id = g._id) AS album_art"
					+ " FROM (SELECT album_id AS _id, album_id, MIN(album) AS album, MIN(IFNULL(NULLIF(album_artist, ''), artist)) AS artist,"
					+ " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear"
					+ " FROM audio WHERE is_music != 0 AND album_id IS NOT NULL GROUP BY album_id) g",
			"CREATE VIEW artists AS SELECT artist_id AS _id, MIN(artist) AS artist, COUNT(DISTINCT album_id) AS number_of_albums,"
					+ " COUNT(*) AS number_of_tracks FROM audio WHERE is_music != 0 AND artist_id IS NOT NULL GROUP BY artist_id",
			"CREATE VIEW genres AS SELECT _id, name FROM genre_keys WHERE _id IN (SELECT genre_id FROM audio)",
			"CREATE VIEW genre_audio AS SELECT a._id AS _id, a._id AS audio_id, " + AUDIO_COLUMNS + " FROM audio a",
			"CREATE VIEW playlist_audio AS SELECT m._id AS _id, m.audio_id, m.playlist_id, m.play_order, " + AUDIO_COLUMNS
					+ " FROM playlist_members m JOIN audio a ON a._id = m.audio_id",
	};

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Which table or view a uri reads and writes, its default order, and the rows its path names. */
	private static final class Target {
		String read;
		String write;
		String order;
		String where;
		final List<String> args = new ArrayList<String>();

		Target(String read, String write, String order) {
			this.read = read;
			this.write = write;
			this.order = order;
		}

		Target rows(String where, String... args) {
			this.where = where;
			Collections.addAll(this.args, args);
			return this;
		}

		String selection(String selection) {
			if (TextUtils.isEmpty(selection)) {
				return where;
			}
			return where == null ? selection : where + " AND (" + selection + ")";
		}

		String[] selectionArgs(String[] selectionArgs) {
			List<String> all = new ArrayList<String>(args);
			if (selectionArgs != null) {
				Collections.addAll(all, selectionArgs);
			}
			return all.isEmpty() ? null : all.toArray(new String[all.size()]);
		}
	}

	private static Target target(Uri uri) {
		List<String> path = uri.getPathSegments();
		switch (MATCHER.match(uri)) {
			case AUDIO:
				return new Target("audio", "audio", "title COLLATE NOCASE");
			case AUDIO_ID:
				return new Target("audio", "audio", "title COLLATE NOCASE").rows("_id=?", path.get(3));
			case ALBUMS:
				return new Target("albums", "albums", "album COLLATE NOCASE");
			case ALBUMS_ID:
				return new Target("albums", "albums", "album COLLATE NOCASE").rows("_id=?", path.get(3));
			case ARTISTS:
				return new Target("artists", "artists", "artist COLLATE NOCASE");
			case ARTISTS_ID:
				return new Target("artists", "artists", "artist COLLATE NOCASE").rows("_id=?", path.get(3));
			case GENRES:
				return new Target("genres", "genre_keys", "name COLLATE NOCASE");
			case GENRES_ID:
				return new Target("genres", "genre_keys", "name COLLATE NOCASE").rows("_id=?", path.get(3));
			case GENRE_MEMBERS:
				return new Target("genre_audio", "genre_audio", "title COLLATE NOCASE").rows("genre_id=?", path.get(3));
			case PLAYLISTS:
				return new Target("playlists", "playlists", "name COLLATE NOCASE");
			case PLAYLISTS_ID:
				return new Target("playlists", "playlists", "name COLLATE NOCASE").rows("_id=?", path.get(3));
			case PLAYLIST_MEMBERS:
				return new Target("playlist_audio", "playlist_members", "play_order").rows("playlist_id=?", path.get(3));
			case PLAYLIST_MEMBERS_ID:
				return new Target("playlist_audio", "playlist_members", "play_order").rows("playlist_id=? AND _id=?", path.get(3), path.get(5));
			case ALBUM_ART:
				return new Target("album_art", "album_art", null);
			case ALBUM_ART_ID:
				return new Target("album_art", "album_art", null).rows("album_id=?", path.get(3));
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target target = target(uri);
		String limit = uri.getQueryParameter("limit");
		if (limit != null) {
			limit = String.valueOf(Integer.parseInt(limit));
		}
		Cursor c = helper.getReadableDatabase().query(target.read, projection, target.selection(selection),
				target.selectionArgs(selectionArgs), null, null, TextUtils.isEmpty(sortOrder) ? target.order : sortOrder, limit);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target target = target(uri);
		ContentValues row = new ContentValues(values);
		long id;
		switch (MATCHER.match(uri)) {
			case AUDIO:
				if (!row.containsKey("date_added")) {
					row.put("date_added", System.currentTimeMillis() / 1000);
				}
				id = helper.getWritableDatabase().insert(target.write, null, row);
				break;
			case PLAYLISTS:
				id = helper.getWritableDatabase().insert(target.write, null, row);
				break;
			case PLAYLIST_MEMBERS:
				row.put("playlist_id", target.args.get(0));
				id = helper.getWritableDatabase().insert(target.write, null, row);
				break;
			case ALBUM_ART:
				id = helper.getWritableDatabase().insertWithOnConflict(target.write, null, row, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			default:
				throw new UnsupportedOperationException("Invalid URI " + uri);
		}
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target target = target(uri);
		int count;
		if (MATCHER.match(uri) == PLAYLIST_MEMBERS_ID && "true".equals(uri.getQueryParameter("move"))) {
			// moveItem: the last segment is the position to move from, play_order the position to move to
			count = move(target.args.get(0), Integer.parseInt(target.args.get(1)), values.getAsInteger("play_order"));
		} else {
			count = helper.getWritableDatabase().update(target.write, values, target.selection(selection),
					target.selectionArgs(selectionArgs));
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target target = target(uri);
		int count = helper.getWritableDatabase().delete(target.write, target.selection(selection), target.selectionArgs(selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/**
	 * Moves a member of a playlist from one position to another (positions in play order, from
	 * 0). The members keep the play order values they had between them. Returns the rows moved.
	 */
	private int move(String playlistId, int from, int to) {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<Long> ids = new ArrayList<Long>();
		List<Long> orders = new ArrayList<Long>();
		Cursor c = db.query("playlist_members", new String[]{"_id", "play_order"}, "playlist_id=?", new String[]{playlistId},
				null, null, "play_order, _id");
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
				orders.add(c.getLong(1));
			}
		} finally {
			c.close();
		}
		if (from < 0 || to < 0 || from >= ids.size() || to >= ids.size() || from == to) {
			return 0;
		}
		ids.add(to, ids.remove(from));
		db.beginTransaction();
		try {
			for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
				ContentValues values = new ContentValues();
				values.put("play_order", orders.get(i));
				db.update("playlist_members", values, "_id=?", new String[]{String.valueOf(ids.get(i))});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return Math.abs(to - from) + 1;
	}

	/** MediaStore.scanFile(resolver, file) asks for "scan_file" with the file's path and reads back its uri. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if ("scan_file".equals(method)) {
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, new MediaScanner(getContext().getContentResolver()).scan(new File(arg)));
			return result;
		}
		return super.call(method, arg, extras);
	}

	private void notifyChange(Uri uri) {
		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}
}
