/*
 * Reads and edits the device's audio library through the Android MediaStore content provider,
 * turning cursor rows into Song, Album, Artist, Genre, Playlist and Folder models. Every method is
 * static and keeps no state. The querying methods read columns by position from their cursors and
 * close each cursor in a finally block. Most list queries hide songs under folders returned by
 * getExcludedPaths, either row by row through isInExcludedFolder or in a second pass through
 * filterAlbums and filterArtists. Results are then ordered by the SQL order clause, by
 * MediaComparators, or by both, chosen by integers read from the default shared preferences. When
 * the Context also implements DatabaseHelperProvider, cover paths, artist thumbnails and excluded
 * folders come from its database helper.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Pair;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Folder;
import com.draravel.play.model.Genre;
import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaLibrary {

	/**
	 * Keeps only rows flagged as music that have a positive duration. Callers prepend it to their
	 * own clause with " AND ", so the result reads like "is_music!=0 AND duration>0 AND
	 * album_id=3".
	 */
	private static final String NOT_EMPTY_MUSIC_SELECTION = Audio.Media.IS_MUSIC + "!=0 AND " + Audio.Media.DURATION + ">0";

	/**
	 * Scans the whole media table in title order and picks out the rows whose ids were asked for.
	 * Ids that are not in the library are simply absent from the returned map. A null resolver
	 * gives an empty map.
	 */
	public static Map<String, Song> querySongsByIds(ContentResolver cr, String[] ids) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		Map<String, Song> result = new ArrayMap<String, Song>();
		if (cr != null) {
			Set<String> idSet = new HashSet<>();
			// The ids array must not be null, because this call is outside the try block.
			// Duplicate ids collapse in the set, so each song appears once.
			Collections.addAll(idSet, ids);

			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.DURATION,
						Audio.Media.ARTIST, Audio.Media.ARTIST_ID, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, null, null, Audio.Media.TITLE + " ASC");
				if (c != null) {
					while (c.moveToNext()) {

						long id = c.getLong(0);
						// Ids are matched as decimal strings. Row id 42 is found by "42" but not
						// by "042" or " 42", and the map key is written in the same form.
						if (idSet.contains(Long.toString(id))) {
							Song song = new Song();
							song.id = id;
							song.title = c.getString(1);
							song.path = c.getString(2);
							song.duration = c.getLong(3);
							song.artist = c.getString(4);
							song.artistId = c.getLong(5);
							song.album = c.getString(6);
							song.albumId = c.getLong(7);
							// ArrayMap orders its keys by hash and not by insertion, so the title
							// order of the scan is not kept in the returned map.
							result.put(Long.toString(id), song);
						}
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongs for ids");

		return result;
	}

	/**
	 * Collects the DATA path of every row in the external media table. There is no music or
	 * duration filter and no folder exclusion. Null paths are skipped, and a null resolver or a
	 * failed query gives an empty set.
	 */
	public static Set<String> querySongPaths(ContentResolver cr) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		Set<String> result = new HashSet<String>();
		if (cr != null) {
			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Media.DATA};
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						String path = c.getString(0);
						if (path != null)
							result.add(path);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongPaths");

		return result;
	}

	/**
	 * Returns every non-empty music track outside excluded folders. When sorted is false, or the
	 * stored sort value is 4, the SQL order alone decides the order: title, or newest first for 4.
	 * Sort values 0 to 3 re-sort the list in memory after the query.
	 */
	public static List<Song> querySongs(Context context, boolean sorted) {
		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Song> songs = new ArrayList<Song>();
		if (context != null) {
			// -1 matches none of the in-memory sort branches below, so an unsorted call keeps the
			// plain title order from the query.
			int sort = -1;
			String order = Audio.Media.TITLE + " ASC";

			if (sorted) {
				try {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					// If reading the preference throws, the error is logged and sort falls back to
					// 0, which is title order.
					sort = sp.getInt("songSort", 0);
				} catch (Exception e) {
					AppLog.logException(e);
					sort = 0;
				}

				if (sort == 4) {
					order = Audio.Media.DATE_ADDED + " DESC";
				}
			}
			// querySongsWhere has already dropped excluded folders and songs with a null path.
			songs = querySongsWhere(context, NOT_EMPTY_MUSIC_SELECTION, order);

			// Sort values other than 0 to 3 leave the SQL order unchanged. Comparator failures are
			// logged and leave the list as it was returned by the query.
			try {
				if (sort == 1) {
					Collections.sort(songs, MediaComparators.songAlbumComparator);
				} else if (sort == 2) {
					Collections.sort(songs, MediaComparators.songArtistComparator);
				} else if (sort == 3) {
					Collections.sort(songs, MediaComparators.songFolderComparator);
				} else if (sort == 0) {
					Collections.sort(songs, MediaComparators.songTitleComparator);
				}
			} catch (Exception e) {
				AppLog.logException(e);
			}
			if (AppLog.debugEnabled)
				AppLog.logTiming("querySongs");
		}

		return songs;
	}

	// number of albums per artist id
	private static LongSparseArray<Integer> countAlbumsPerArtist(ContentResolver cr) {

		// Counts rows of the albums table per artist id. For album rows whose artist ids are 7, 7
		// and 9, the result is {7:2, 9:1}. Artists with no album row have no key, so callers get
		// null from get() and use that as "owns no album". Errors are logged and yield a partial
		// or empty map.
		LongSparseArray<Integer> map = new LongSparseArray<Integer>();
		if (cr != null) {

			Cursor c = null;
			try {
				String[] albumProjection = new String[]{Audio.Albums.ARTIST_ID};
				c = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, albumProjection, null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						long artistId = c.getLong(0);
						Integer count = map.get(artistId);
						if (count == null) {
							map.put(artistId, 1);
						} else {
							map.put(artistId, count + 1);
						}
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}
		return map;
	}

	/**
	 * Drops albums with no visible songs once excluded folders are removed, and rewrites songCount
	 * to the number of remaining songs. The selection and selectionArgs narrow the media query in
	 * the same way the caller narrowed its album query. The Album objects in data are changed in
	 * place.
	 */
	private static List<Album> filterAlbums(Context context, List<Album> data, String selection, String[] selectionArgs) {

		if (context != null) {

			Cursor c = null;
			try {
				List<String> excludedPaths = getExcludedPaths(context);
				// Without exclusions the input list is returned as it is, so songCount keeps the
				// provider's NUMBER_OF_SONGS.
				if (excludedPaths == null || excludedPaths.isEmpty()) {
					return data;
				}

				ContentResolver cr = context.getContentResolver();

				// Indexes the input by id. If two entries share an id, the later one wins, and
				// only that one can pass the identity check further down.
				LongSparseArray<Album> allAlbums = new LongSparseArray<Album>(data.size());
				for (Album album : data) {
					allAlbums.put(album.id, album);
				}

				LongSparseArray<Album> map = new LongSparseArray<Album>();
				String[] projections = new String[]{Audio.Media.DATA, Audio.Media.ALBUM_ID};
				// An empty or null selection means only the music filter is applied to the media
				// table.
				if (!TextUtils.isEmpty(selection)) {
					selection = NOT_EMPTY_MUSIC_SELECTION + " AND " + selection;
				} else {
					selection = NOT_EMPTY_MUSIC_SELECTION;
				}
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, selection, selectionArgs, null);
				if (c != null) {
					while (c.moveToNext()) {
						String path = c.getString(0);
						// isInExcludedFolder also treats a null path as excluded, so such rows
						// never count toward any album.
						if (!isInExcludedFolder(excludedPaths, path)) {

							long albumId = c.getLong(1);
							Album album = map.get(albumId);
							// The first visible song of an album resets its count to 1 and marks
							// the album as kept. Songs whose album id is not in data are ignored.
							if (album == null) {
								album = allAlbums.get(albumId);
								if (album != null) {
									album.songCount = 1;
									map.put(albumId, album);
								}
							} else {
								album.songCount++;
							}
						}
					}
				}

				// The result keeps the order of the input list.
				int count = map.size();

				List<Album> result = new ArrayList<Album>(count);
				for (Album album : data) {
					// The identity comparison keeps an album only if it was reached through map.
					// Albums without visible songs give null and are dropped.
					if (map.get(album.id) == album) {
						result.add(album);
					}
				}

				return result;
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}
		return data;
	}

	/**
	 * Lists all albums with optional cover paths, filters them by excluded folders and orders them
	 * by the "albumMSort" preference. Value 0 sorts by name and 1 by artist in memory. Value 2
	 * keeps the SQL order by LAST_YEAR, and any other value keeps the SQL order by album name.
	 */
	public static List<Album> queryAlbums(Context context) {
		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Album> albums = new ArrayList<Album>();
		int sort = 0;
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// This read sits outside the try block, so a failure here is not caught by this
			// method.
			sort = sp.getInt("albumMSort", 0);

			Cursor c = null;
			try {
				Map<String, String> imagePathMap = null;
				// Cover paths come only from a Context that exposes a database helper. Otherwise
				// artworkUrl stays unset.
				if (context instanceof DatabaseHelperProvider) {
					imagePathMap = CoverImageDao.getAlbumImagePaths(((DatabaseHelperProvider) context).getDatabaseHelper());
				}
				ContentResolver cr = context.getContentResolver();

				String order = Audio.Albums.ALBUM + " ASC";
				if (sort == 2) {
					order = Audio.Albums.LAST_YEAR + " ASC";
				}
				String[] projections = new String[]{Audio.Albums._ID, Audio.Albums.ALBUM, Audio.Albums.ARTIST, Audio.Albums.NUMBER_OF_SONGS,
						Audio.Albums.ALBUM_ART, Audio.Albums.ARTIST_ID};
				c = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, projections, null, null, order);
				if (!(c == null)) {
					while (c.moveToNext()) {

						Album album = new Album();
						album.id = c.getLong(0);
						album.name = c.getString(1);
						album.artist = c.getString(2);
						album.songCount = c.getInt(3);
						album.albumArt = c.getString(4);
						album.artistId = c.getLong(5);

						if (imagePathMap != null) {
							// Cover paths are keyed by album name, a '$', then artist. An album
							// "Blue" by artist "Band" is looked up as "Blue$Band", and a null name
							// or artist becomes the text "null" inside the key.
							album.artworkUrl = imagePathMap.get(album.name + '$' + album.artist);
						}

						albums.add(album);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}

			// Filtering runs even when the album query failed. On an empty list it returns an
			// empty result.
			albums = filterAlbums(context, albums, null, null);

			if (sort == 1) {
				Collections.sort(albums, MediaComparators.albumArtistComparator);
			} else if (sort == 0) {
				Collections.sort(albums, MediaComparators.albumNameComparator);
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("queryAlbums with sort type");

		return albums;
	}

	/**
	 * Rebuilds song and album counts for artists from the songs that remain outside excluded
	 * folders, and drops artists left with no songs. Unlike filterAlbums, the result follows the
	 * artist id order of the sparse array and not the input order. The Artist objects in data are
	 * changed in place.
	 */
	private static List<Artist> filterArtists(Context context, List<Artist> data, String selection, String[] selectionArgs) {

		if (context != null) {

			Cursor albumCursor = null;
			Cursor c = null;
			try {
				List<String> excludedPaths = getExcludedPaths(context);
				if (excludedPaths == null || excludedPaths.isEmpty()) {
					return data;
				}

				ContentResolver cr = context.getContentResolver();

				// album id -> artist id of the album
				LongSparseArray<Long> albumArtists = new LongSparseArray<Long>();
				String[] albumProjections = new String[]{Audio.Albums._ID, Audio.Albums.ARTIST_ID};
				// Loads album-to-artist ownership once, so each song row can be checked against
				// the artist its album is listed under.
				albumCursor = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, albumProjections, null, null, null);
				if (albumCursor != null) {
					while (albumCursor.moveToNext()) {
						albumArtists.put(albumCursor.getLong(0), albumCursor.getLong(1));
					}
				}

				LongSparseArray<Artist> allArtists = new LongSparseArray<Artist>(data.size());
				for (Artist artist : data) {
					allArtists.put(artist.id, artist);
				}

				LongSparseArray<Artist> map = new LongSparseArray<Artist>();
				LongSparseArray<LongList> artistAlbums = new LongSparseArray<LongList>();
				String[] projections = new String[]{Audio.Media.DATA, Audio.Media.ALBUM_ID, Audio.Media.ARTIST_ID};
				if (!TextUtils.isEmpty(selection)) {
					selection = NOT_EMPTY_MUSIC_SELECTION + " AND " + selection;
				} else {
					selection = NOT_EMPTY_MUSIC_SELECTION;
				}
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, selection, selectionArgs, null);
				if (c != null) {
					while (c.moveToNext()) {
						String path = c.getString(0);
						if (!isInExcludedFolder(excludedPaths, path)) {

							long albumId = c.getLong(1);
							long artistId = c.getLong(2);
							// The first visible song of an artist resets songCount to 1. Later
							// songs increment it. Artists that are not in data are ignored.
							Artist artist = map.get(artistId);
							if (artist == null) {
								artist = allArtists.get(artistId);
								if (artist != null) {
									artist.songCount = 1;
									map.put(artistId, artist);
								}
							} else {
								artist.songCount++;
							}

							// only albums owned by this artist count towards its album number
							Long albumArtistId = albumArtists.get(albumId);
							// For example, a song by artist 5 on album 9, whose album artist is 5,
							// adds album 9 to artist 5. The same song on album 11, listed under
							// artist 8, adds no album, although it still counts as a song.
							if (albumArtistId != null && albumArtistId == artistId) {
								LongList albumIds = artistAlbums.get(artistId);
								if (albumIds == null) {
									albumIds = new LongList();
									artistAlbums.put(artistId, albumIds);
								}
								// Each album id is added once, so ten songs of one album still
								// give albumCount 1.
								if (!albumIds.contains(albumId)) {
									albumIds.add(albumId);
								}
							}
						}
					}
				}

				// LongSparseArray keeps its keys sorted, so valueAt walks the artists in ascending
				// id order. Callers re-sort by name afterwards.
				int count = map.size();

				List<Artist> result = new ArrayList<Artist>(count);
				for (int i = 0; i < count; i++) {
					Artist artist = map.valueAt(i);
					LongList albumIds = artistAlbums.get(artist.id);
					if (albumIds != null) {
						// An artist whose visible songs all sit on albums owned by other artists
						// gets albumCount 0.
						artist.albumCount = albumIds.size();
					} else {
						artist.albumCount = 0;
					}
					result.add(artist);
				}

				return result;
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (albumCursor != null)
					albumCursor.close();
				if (c != null)
					c.close();
			}
		}
		return data;
	}

	/**
	 * Lists artists in name order, with album counts from countAlbumsPerArtist and optional
	 * thumbnail and image paths, then recounts them through filterArtists. A null context skips
	 * the query, and the empty list still passes through the filter and the sort.
	 */
	public static List<Artist> queryArtists(Context context) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Artist> artists = new ArrayList<Artist>();

		if (context != null) {

			// The flag is true when the "showOptions" preference is "artist" or absent. It decides
			// which artists without an album row are skipped in the loop below.
			boolean showArtistFilter = "artist".equals(
					PreferenceManager.getDefaultSharedPreferences(context).getString("showOptions", "artist"));

			ContentResolver cr = context.getContentResolver();

			LongSparseArray<Integer> artistAlbumCountMap = countAlbumsPerArtist(cr);

			Map<String, String> artistThumbnailMap = null;
			Map<String, String> artistImageMap = null;
			if (context instanceof DatabaseHelperProvider) {
				SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
				artistThumbnailMap = ArtistThumbnailDao.getThumbnailMap(helper);
				artistImageMap = CoverImageDao.getArtistImagePaths(helper);
			}

			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Artists._ID, Audio.Artists.ARTIST, Audio.Artists.NUMBER_OF_TRACKS};
				c = cr.query(Audio.Artists.EXTERNAL_CONTENT_URI, projections, null, null, Audio.Artists.ARTIST + " ASC");
				if (c != null) {
					while (c.moveToNext()) {

						long artistId = c.getLong(0);
						Integer albumCount = artistAlbumCountMap.get(artistId);
						// With the flag off, every artist without an album row in the albums table
						// is skipped.
						if (!showArtistFilter && albumCount == null) {
							continue;
						}

						Artist artist = new Artist();

						artist.id = artistId;
						artist.name = c.getString(1);
						// With the flag on, an artist without an album row is skipped only if its
						// name is null or contains "&". Other names stay and get albumCount 0.
						if ((artist.name == null || artist.name.contains("&")) && showArtistFilter && albumCount == null) {
							continue;
						}

						artist.albumCount = albumCount == null ? 0 : albumCount;
						artist.songCount = c.getInt(2);

						if (artistThumbnailMap != null) {
							// Thumbnails are keyed by id, "$" and name, for example "12$Band".
							// Images are keyed by name alone.
							artist.thumbnail = artistThumbnailMap.get(artist.id + "$" + artist.name);
						}

						if (artistImageMap != null) {
							artist.imageUrl = artistImageMap.get(artist.name);
						}

						artists.add(artist);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		// When exclusions exist, filterArtists replaces albumCount and songCount with values
		// counted from visible songs.
		artists = filterArtists(context, artists, null, null);

		Collections.sort(artists, MediaComparators.artistNameComparator);

		if (AppLog.debugEnabled)
			AppLog.logTiming("queryArtists");

		return artists;
	}

	/**
	 * Appends artists whose name contains keyword to artistList and returns true. It returns
	 * false, before anything is added, when the provider matches more rows than maxQuerySize. Any
	 * other outcome, including a null context or a caught error, still returns true after sorting
	 * artistList.
	 */
	public static boolean searchArtists(Context context, String keyword, List<Artist> artistList, int maxQuerySize) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		if (context != null) {

			boolean showArtistFilter = "artist".equals(
					PreferenceManager.getDefaultSharedPreferences(context).getString("showOptions", "artist"));

			ContentResolver cr = context.getContentResolver();

			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Artists._ID, Audio.Artists.ARTIST, Audio.Artists.NUMBER_OF_TRACKS};
				String order = Audio.Artists.ARTIST + " ASC";
				c = cr.query(Audio.Artists.EXTERNAL_CONTENT_URI, projections, Audio.Artists.ARTIST + " LIKE ?",
						new String[]{"%" + keyword + "%"}, order);
				if (c != null) {

					// The finally block still closes the cursor on this early return.
					if (c.getCount() > maxQuerySize)
						return false;

					List<Artist> tmpArtists = new ArrayList<Artist>();

					LongSparseArray<Integer> artistAlbumCountMap = countAlbumsPerArtist(cr);

					Map<String, String> artistThumbnailMap = null;
					Map<String, String> artistImageMap = null;
					if (context instanceof DatabaseHelperProvider) {
						DatabaseHelperProvider dbProvider = (DatabaseHelperProvider) context;
						artistThumbnailMap = ArtistThumbnailDao.getThumbnailMap(dbProvider.getDatabaseHelper());
						artistImageMap = CoverImageDao.getArtistImagePaths(dbProvider.getDatabaseHelper());
					}

					while (c.moveToNext()) {

						long artistId = c.getLong(0);
						Integer albumCount = artistAlbumCountMap.get(artistId);
						if (!showArtistFilter && albumCount == null) {
							continue;
						}

						Artist artist = new Artist();

						artist.id = artistId;
						artist.name = c.getString(1);
						if ((artist.name == null || artist.name.contains("&")) && showArtistFilter && albumCount == null) {
							continue;
						}

						artist.albumCount = albumCount == null ? 0 : albumCount;
						artist.songCount = c.getInt(2);

						if (artistThumbnailMap != null) {
							artist.thumbnail = artistThumbnailMap.get(artist.id + "$" + artist.name);
						}

						if (artistImageMap != null) {
							artist.imageUrl = artistImageMap.get(artist.name);
						}

						tmpArtists.add(artist);
					}

					// The same LIKE clause is applied to the media table, so the recounted songs
					// are only those whose artist column matches the keyword.
					artistList.addAll(filterArtists(context, tmpArtists, Audio.Artists.ARTIST + " LIKE ?",
							new String[]{"%" + keyword + "%"}));

				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		// The whole list is sorted, including entries the caller placed there earlier.
		Collections.sort(artistList, MediaComparators.artistNameComparator);

		if (AppLog.debugEnabled)
			AppLog.logTiming("queryArtists with search keyword");

		return true;
	}

	/**
	 * Returns the albums listed under artist.id, filtered by excluded folders. artist must not be
	 * null, since artist.id is read outside the context check. The "artistSort" preference picks
	 * the order: 3 orders by LAST_YEAR, 2 leaves the provider's default order, and any other value
	 * orders by album name.
	 */
	public static List<Album> queryAlbumsByArtist(Context context, Artist artist) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Album> albums = new ArrayList<Album>();
		int sort = 0;
		if (context != null) {
			Cursor c = null;
			try {
				Map<String, String> imagePathMap = null;
				if (context instanceof DatabaseHelperProvider) {
					imagePathMap = CoverImageDao.getAlbumImagePaths(((DatabaseHelperProvider) context).getDatabaseHelper());
				}

				ContentResolver cr = context.getContentResolver();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				sort = sp.getInt("artistSort", 0);

				// A null order lets the provider use its default row order.
				String order = sort == 3 ? Audio.Albums.LAST_YEAR + " ASC" : sort == 2 ? null : Audio.Albums.ALBUM + " ASC";
				String[] projections = new String[]{Audio.Albums._ID, Audio.Albums.ALBUM, Audio.Albums.ARTIST, Audio.Albums.NUMBER_OF_SONGS,
						Audio.Albums.ALBUM_ART, Audio.Albums.ARTIST_ID};
				c = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, projections, Audio.Albums.ARTIST_ID + "=" + artist.id, null, order);
				if (c != null) {
					while (c.moveToNext()) {
						Album album = new Album();
						album.id = c.getLong(0);
						album.name = c.getString(1);
						album.artist = c.getString(2);
						album.songCount = c.getInt(3);
						album.albumArt = c.getString(4);
						album.artistId = c.getLong(5);

						if (imagePathMap != null) {
							album.artworkUrl = imagePathMap.get(album.name + '$' + album.artist);
						}

						albums.add(album);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		// The media-side selection uses the song's ARTIST_ID. Songs by other artists on this
		// artist's albums are therefore not counted in songCount.
		albums = filterAlbums(context, albums, Audio.Albums.ARTIST_ID + "=" + artist.id, null);

		// The name sort repeats the SQL album order, but does so through
		// MediaComparators.albumNameComparator.
		if (sort != 3 && sort != 2) {
			Collections.sort(albums, MediaComparators.albumNameComparator);
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("queryAlbums for artist");

		return albums;
	}

	/**
	 * Album counterpart of searchArtists. It matches album names with "%keyword%", returns false
	 * when more than maxQuerySize rows match, and otherwise appends the filtered albums to
	 * albumList, sorts the whole list and returns true.
	 */
	public static boolean searchAlbums(Context context, String keyword, List<Album> albumList, int maxQuerySize) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		if (context != null) {

			Cursor c = null;
			try {
				Map<String, String> imagePathMap = null;
				if (context instanceof DatabaseHelperProvider) {
					imagePathMap = CoverImageDao.getAlbumImagePaths(((DatabaseHelperProvider) context).getDatabaseHelper());
				}
				ContentResolver cr = context.getContentResolver();

				String order = Audio.Albums.ALBUM + " ASC";
				String[] projections = new String[]{Audio.Albums._ID, Audio.Albums.ALBUM, Audio.Albums.ARTIST, Audio.Albums.NUMBER_OF_SONGS,
						Audio.Albums.ALBUM_ART, Audio.Albums.ARTIST_ID};
				c = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, projections, Audio.Albums.ALBUM + " LIKE ?",
						new String[]{"%" + keyword + "%"}, order);
				if (!(c == null)) {

					if (c.getCount() > maxQuerySize)
						return false;

					List<Album> tmpAlbums = new ArrayList<Album>();

					while (c.moveToNext()) {
						Album album = new Album();
						album.id = c.getLong(0);
						album.name = c.getString(1);
						album.artist = c.getString(2);
						album.songCount = c.getInt(3);
						album.albumArt = c.getString(4);
						album.artistId = c.getLong(5);

						if (imagePathMap != null) {
							album.artworkUrl = imagePathMap.get(album.name + '$' + album.artist);
						}

						tmpAlbums.add(album);
					}

					// Applying the album-name LIKE to the media table limits the recount to songs
					// whose album column matches the keyword.
					albumList.addAll(filterAlbums(context, tmpAlbums, Audio.Albums.ALBUM + " LIKE ?",
							new String[]{"%" + keyword + "%"}));
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		Collections.sort(albumList, MediaComparators.albumNameComparator);

		if (AppLog.debugEnabled)
			AppLog.logTiming("queryAlbums with search keyword");

		return true;
	}

	/**
	 * Appends non-empty music tracks whose title contains keyword to songList, skipping excluded
	 * folders. It returns false, with songList unchanged, when more than maxQuerySize rows match.
	 * Otherwise it returns true after sorting the whole list by title.
	 */
	public static boolean searchSongs(Context context, String keyword, List<Song> songList, int maxQuerySize) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		if (context != null) {
			ContentResolver cr = context.getContentResolver();

			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.DURATION,
						Audio.Media.ARTIST, Audio.Media.ARTIST_ID, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections,
						NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.TITLE + " LIKE ?",
						new String[]{"%" + keyword + "%"}, Audio.Media.TITLE + " ASC");
				if (c != null) {

					if (c.getCount() > maxQuerySize)
						return false;

					// Exclusions are loaded only after the size check passes, so a search that is
					// too broad does not touch the database helper.
					List<String> excludedPaths = getExcludedPaths(context);
					while (c.moveToNext()) {
						String path = c.getString(2);
						if (isInExcludedFolder(excludedPaths, path)) {
							continue;
						}
						Song song = new Song();
						song.id = c.getLong(0);
						song.title = c.getString(1);
						song.path = path;
						song.duration = c.getLong(3);
						song.artist = c.getString(4);
						song.artistId = c.getLong(5);
						song.album = c.getString(6);
						song.albumId = c.getLong(7);

						songList.add(song);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		Collections.sort(songList, MediaComparators.songTitleComparator);

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongs with search keyword");

		return true;
	}

	/**
	 * Shared loader for song lists. It runs whereClause, without arguments, against the media
	 * table in sortOrder and skips excluded or null paths. The SQL order is the only ordering
	 * applied here. A null context or a failed query gives an empty or partial list.
	 */
	public static List<Song> querySongsWhere(Context context, String whereClause, String sortOrder) {
		List<Song> songs = new ArrayList<Song>();
		if (context != null) {
			ContentResolver cr = context.getContentResolver();

			Cursor c = null;
			try {
				List<String> excludedPaths = getExcludedPaths(context);

				String[] projections = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.DURATION, Audio
						.Media.ARTIST, Audio.Media.ARTIST_ID, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};
				// whereClause is passed as literal SQL text with no bound arguments, so callers
				// build ids into it directly.
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, whereClause, null, sortOrder);
				if (!(c == null)) {
					while (c.moveToNext()) {
						String path = c.getString(2);
						if (isInExcludedFolder(excludedPaths, path)) {
							continue;
						}
						Song song = new Song();
						song.id = c.getLong(0);
						song.title = c.getString(1);
						song.path = path;
						song.duration = c.getLong(3);
						song.artist = c.getString(4);
						song.artistId = c.getLong(5);
						song.album = c.getString(6);
						song.albumId = c.getLong(7);

						songs.add(song);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}
		return songs;
	}

	/**
	 * Loads the non-empty tracks of one album, with sort chosen by the caller: 1 orders by TRACK,
	 * 2 orders by TITLE and then re-sorts with the title comparator, and anything else leaves the
	 * provider's default order. A null album gives an empty list.
	 */
	public static List<Song> querySongsByAlbum(Context context, Album album, int sort) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Song> songs = new ArrayList<Song>();

		if (album == null) {

		} else {

			String order = null;
			if (sort == 2) {
				order = Audio.Media.TITLE + " ASC";
			} else if (sort == 1) {
				order = Audio.Media.TRACK + " ASC";
			}

			// A null context reaches querySongsWhere, which returns an empty list.
			String selection = NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.ALBUM_ID + "=" + album.id;

			songs = querySongsWhere(context, selection, order);

			if (sort == 2) {
				Collections.sort(songs, MediaComparators.songTitleComparator);
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongs for album with sort type");

		return songs;
	}

	/**
	 * Loads the non-empty tracks credited to artist.id, ordered by the "artistSort" preference. 0
	 * orders by TRACK and then re-sorts by album, 1 orders and re-sorts by title, 2 puts the
	 * newest first, 3 orders by YEAR, and other values order by title without re-sorting.
	 */
	public static List<Song> querySongsByArtist(Context context, Artist artist) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Song> songs = new ArrayList<Song>();

		if (artist != null) {
			int sort = 0;
			if (context != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				sort = sp.getInt("artistSort", 0);
			}

			String order = sort == 0 ? Audio.Media.TRACK + " ASC" : sort == 2 ? Audio.Media.DATE_ADDED + " DESC"
					: sort == 3 ? Audio.Media.YEAR + " ASC" : Audio.Media.TITLE + " ASC";
			String selection = NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.ARTIST_ID + "=" + artist.id;
			songs = querySongsWhere(context, selection, order);

			try {
				// Collections.sort is stable. For sort 0, songs that songAlbumComparator ranks as
				// equal keep the track order returned by the query.
				if (sort == 0) {
					Collections.sort(songs, MediaComparators.songAlbumComparator);
				} else if (sort == 1) {
					Collections.sort(songs, MediaComparators.songTitleComparator);
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongs for artist");

		return songs;
	}

	/**
	 * Returns a playlist's members in PLAY_ORDER. Unlike most song lists here, rows are neither
	 * filtered by excluded folders nor by the music or duration selection. A null resolver or
	 * playlist gives an empty list.
	 */
	public static List<Song> querySongsByPlaylist(ContentResolver cr, Playlist playlist) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Song> songs = new ArrayList<Song>();

		if (cr == null || playlist == null) {

		} else {
			Cursor c = null;

			try {
				String[] projections = new String[]{Audio.Playlists.Members.AUDIO_ID, Audio.Playlists.Members.TITLE, Audio.Playlists.Members
						.DATA, Audio.Playlists.Members.DURATION, Audio.Playlists.Members.ARTIST, Audio.Playlists.Members.ARTIST_ID,
						Audio.Playlists.Members.ALBUM, Audio.Playlists.Members.ALBUM_ID};
				Uri uri = Audio.Playlists.Members.getContentUri("external", playlist.id);
				c = cr.query(uri, projections, null, null, Audio.Playlists.Members.PLAY_ORDER + " ASC");
				if (!(c == null)) {
					while (c.moveToNext()) {
						Song song = new Song();
						// AUDIO_ID is the media id of the song, not the id of the membership row,
						// so the Song matches ids from the media table.
						song.id = c.getLong(0);
						song.title = c.getString(1);
						song.path = c.getString(2);
						song.duration = c.getLong(3);
						song.artist = c.getString(4);
						song.artistId = c.getLong(5);
						song.album = c.getString(6);
						song.albumId = c.getLong(7);

						songs.add(song);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongs for playlist");

		return songs;
	}

	/**
	 * Scans the whole media table in title order and keeps the rows whose path is in songPaths.
	 * Paths are compared exactly, so a trailing space or different case misses. Paths not in the
	 * library are silently absent, and there is no exclusion or music filter.
	 */
	public static List<Song> querySongsByPaths(ContentResolver cr, Set<String> songPaths) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Song> songs = new ArrayList<Song>();

		if (cr == null || songPaths == null || songPaths.size() <= 0) {

		} else {
			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.DURATION, Audio
						.Media.ARTIST, Audio.Media.ARTIST_ID, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, null, null, Audio.Media.TITLE + " ASC");
				if (!(c == null)) {
					while (c.moveToNext()) {
						String path = c.getString(2);
						if (songPaths.contains(path)) {
							Song song = new Song();
							song.id = c.getLong(0);
							song.title = c.getString(1);
							song.path = path;
							song.duration = c.getLong(3);
							song.artist = c.getString(4);
							song.artistId = c.getLong(5);
							song.album = c.getString(6);
							song.albumId = c.getLong(7);

							songs.add(song);
						}
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongs for paths");

		return songs;
	}

	/**
	 * Returns the raw DATA paths of the artist's non-empty music tracks, in the provider's default
	 * order and without folder exclusion. A null artist or resolver gives an empty list.
	 */
	public static List<String> querySongPathsByArtist(ContentResolver cr, Artist artist) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<String> songs = new ArrayList<String>();

		if (artist == null || cr == null) {

		} else {
			Cursor c = null;

			try {
				String selection = NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.ARTIST_ID + "=" + artist.id;
				String[] projections = new String[]{Audio.Media.DATA};
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, selection, null, null);
				if (!(c == null)) {
					while (c.moveToNext()) {
						songs.add(c.getString(0));
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongPaths for artist");

		return songs;
	}

	/**
	 * Same as querySongPathsByArtist, but for the tracks of one album id.
	 */
	public static List<String> querySongPathsByAlbum(ContentResolver cr, Album album) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<String> songs = new ArrayList<String>();

		if (album == null || cr == null) {

		} else {
			Cursor c = null;

			try {
				String selection = NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.ALBUM_ID + "=" + album.id;
				String[] projections = new String[]{Audio.Media.DATA};
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, selection, null, null);
				if (!(c == null)) {
					while (c.moveToNext()) {
						songs.add(c.getString(0));
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongPaths for album");

		return songs;
	}

	/**
	 * Lists genres that have at least one non-empty music track, with song and distinct album
	 * counts. It issues one member query per genre. task lets a background caller stop the scan
	 * between genres.
	 */
	public static List<Genre> queryGenres(ContentResolver cr, AsyncTask<?, ?, ?> task) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Genre> result = new ArrayList<Genre>();

		if (cr != null) {
			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Genres._ID, Audio.Genres.NAME};
				String[] subProjections = new String[]{Audio.Genres.Members._ID, Audio.Genres.Members.ALBUM_ID};
				c = cr.query(Audio.Genres.EXTERNAL_CONTENT_URI, projections, null, null, null);
				if (!(c == null)) {
					LongList ids = new LongList();

					while (c.moveToNext()) {
						// A cancelled task returns the genres collected so far without the name
						// sort below.
						if (task != null && task.isCancelled()) {
							return result;
						}

						Genre genre = new Genre();
						genre.id = c.getLong(0);
						genre.name = c.getString(1);

						Cursor sub = null;
						try {
							// Member queries are filtered by the music selection but not by
							// excluded folders, so counts may include hidden songs.
							sub = cr.query(Audio.Genres.Members.getContentUri("external", genre.id), subProjections,
									MediaLibrary.NOT_EMPTY_MUSIC_SELECTION, null, null);
							if (sub != null) {
								// One list is reused across genres and cleared each time. It
								// collects the distinct album ids in the genre, so genre.albumCount is the
								// album count and genre.songCount is the track count.
								ids.clear();
								genre.songCount = sub.getCount();
								if (genre.songCount > 0)
									while (sub.moveToNext()) {
										long id = sub.getLong(1);
										if (!ids.contains(id)) {
											ids.add(id);
										}
									}
								genre.albumCount = ids.size();
							}
						} catch (Throwable e) {
							AppLog.logException(e);
						} finally {
							if (sub != null)
								sub.close();
						}

						// Genres with no music tracks are left out. If the members query failed,
						// genre.songCount stays at its initial value.
						if (genre.songCount > 0) {
							result.add(genre);
						}
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		// Sorting runs only when the scan finishes or fails. Both end in this step.
		java.util.Collections.sort(result, MediaComparators.genreNameComparator);

		if (AppLog.debugEnabled)
			AppLog.logTiming("queryGenres");

		return result;
	}

	/**
	 * Loads the visible tracks of one genre together with the albums they belong to, and never
	 * returns null. Songs follow the "genreSort" preference: 0 by title, 1 by album, 2 by artist,
	 * and 3 newest first from the query. Albums are always ordered by name.
	 */
	public static Pair<List<Song>, List<Album>> queryGenreMembers(Context context, Genre genre) {
		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Song> songs = new ArrayList<Song>();
		List<Album> albums = new ArrayList<Album>();
		int sort = 0;
		if (context != null && genre != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sort = sp.getInt("genreSort", 0);
			ContentResolver cr = context.getContentResolver();

			// Column names are taken from the playlist member constants, even though the query
			// goes to the genre members table.
			String[] projections = new String[]{Audio.Playlists.Members.AUDIO_ID, Audio.Playlists.Members.TITLE, Audio.Playlists.Members
					.DATA, Audio.Playlists.Members.DURATION, Audio.Playlists.Members.ARTIST, Audio.Playlists.Members.ARTIST_ID,
					Audio.Playlists.Members.ALBUM, Audio.Playlists.Members.ALBUM_ID};
			LongList albumIds = new LongList();
			Cursor c = null;

			try {
				List<String> excludedPaths = getExcludedPaths(context);
				Uri uri = Audio.Genres.Members.getContentUri("external", genre.id);
				// The SQL order is only the starting point. Sort values 0 to 2 are re-sorted in
				// memory further down, and value 3 keeps the newest-first query order.
				String order = sort == 1 ? Audio.Playlists.Members.TRACK + " ASC"
						: sort == 3 ? Audio.Playlists.Members.DATE_ADDED + " DESC" : Audio.Playlists.Members.TITLE + " ASC";
				c = cr.query(uri, projections, NOT_EMPTY_MUSIC_SELECTION, null, order);
				if (c != null) {
					while (c.moveToNext()) {
						String path = c.getString(2);
						if (isInExcludedFolder(excludedPaths, path)) {
							continue;
						}
						Song song = new Song();
						song.id = c.getLong(0);
						song.title = c.getString(1);
						song.path = path;
						song.duration = c.getLong(3);
						song.artist = c.getString(4);
						song.artistId = c.getLong(5);
						song.album = c.getString(6);
						song.albumId = c.getLong(7);

						songs.add(song);
						if (!albumIds.contains(song.albumId)) {
							albumIds.add(song.albumId);
						}
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}

			// Album details come from a second scan of all albums, keeping only the ids seen among
			// the genre's visible songs. When no song survived, this query is skipped.
			if (albumIds.size() > 0) {
				Cursor albumCursor = null;
				try {
					String[] albumProjections = new String[]{Audio.Albums._ID, Audio.Albums.ALBUM, Audio.Albums.ARTIST,
							Audio.Albums.NUMBER_OF_SONGS, Audio.Albums.ALBUM_ART, Audio.Albums.ARTIST_ID};
					albumCursor = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, albumProjections, null, null,
							Audio.Albums.ALBUM + " ASC");
					if (albumCursor != null) {
						while (albumCursor.moveToNext()) {
							Album album = new Album();
							album.id = albumCursor.getLong(0);
							if (albumIds.contains(album.id)) {
								album.name = albumCursor.getString(1);
								album.artist = albumCursor.getString(2);
								// songCount is the album's total track count from the provider,
								// not the number of its songs in this genre. artworkUrl is not set
								// here.
								album.songCount = albumCursor.getInt(3);
								album.albumArt = albumCursor.getString(4);
								album.artistId = albumCursor.getLong(5);
								albums.add(album);
							}
						}
					}
				} catch (Throwable e) {
					AppLog.logException(e);
				} finally {
					if (albumCursor != null)
						albumCursor.close();
				}
			}
		}

		// Runs even when context or genre was null, on empty lists. Errors from comparators are
		// logged and leave the lists in query order.
		try {
			Collections.sort(albums, MediaComparators.albumNameComparator);
			if (sort == 2) {
				Collections.sort(songs, MediaComparators.songArtistComparator);
			} else if (sort == 1) {
				Collections.sort(songs, MediaComparators.songAlbumComparator);
			} else if (sort == 0) {
				Collections.sort(songs, MediaComparators.songTitleComparator);
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("queryGenreMembers");

		return new Pair<List<Song>, List<Album>>(songs, albums);
	}

	/**
	 * Same song loading and sorting as queryGenreMembers, without gathering the albums.
	 */
	public static List<Song> querySongsByGenre(Context context, Genre genre) {
		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Song> songs = new ArrayList<Song>();
		int sort = 0;
		if (context != null && genre != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sort = sp.getInt("genreSort", 0);
			ContentResolver cr = context.getContentResolver();

			String[] projections = new String[]{Audio.Playlists.Members.AUDIO_ID, Audio.Playlists.Members.TITLE, Audio.Playlists.Members
					.DATA, Audio.Playlists.Members.DURATION, Audio.Playlists.Members.ARTIST, Audio.Playlists.Members.ARTIST_ID,
					Audio.Playlists.Members.ALBUM, Audio.Playlists.Members.ALBUM_ID};
			Cursor c = null;

			try {
				List<String> excludedPaths = getExcludedPaths(context);

				Uri uri = Audio.Genres.Members.getContentUri("external", genre.id);
				String order = sort == 1 ? Audio.Playlists.Members.TRACK + " ASC"
						: sort == 3 ? Audio.Playlists.Members.DATE_ADDED + " DESC" : Audio.Playlists.Members.TITLE + " ASC";
				c = cr.query(uri, projections, NOT_EMPTY_MUSIC_SELECTION, null, order);
				if (!(c == null)) {
					while (c.moveToNext()) {
						String path = c.getString(2);
						if (isInExcludedFolder(excludedPaths, path)) {
							continue;
						}
						Song song = new Song();
						song.id = c.getLong(0);
						song.title = c.getString(1);
						song.path = path;
						song.duration = c.getLong(3);
						song.artist = c.getString(4);
						song.artistId = c.getLong(5);
						song.album = c.getString(6);
						song.albumId = c.getLong(7);

						songs.add(song);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		try {
			if (sort == 2) {
				Collections.sort(songs, MediaComparators.songArtistComparator);
			} else if (sort == 1) {
				Collections.sort(songs, MediaComparators.songAlbumComparator);
			} else if (sort == 0) {
				Collections.sort(songs, MediaComparators.songTitleComparator);
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongs for genre");

		return songs;
	}

	/**
	 * Lists every playlist with its member count, sorted by name. It runs one member query per
	 * playlist.
	 */
	public static List<Playlist> queryPlaylists(ContentResolver cr) {
		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Playlist> result = new ArrayList<Playlist>();

		if (cr != null) {
			String[] projections = new String[]{Audio.Playlists._ID, Audio.Playlists.NAME};

			Cursor c = null;
			try {
				c = cr.query(Audio.Playlists.EXTERNAL_CONTENT_URI, projections, null, null, null);
				if (!(c == null)) {
					while (c.moveToNext()) {
						Playlist playlist = new Playlist();
						playlist.id = c.getLong(0);
						playlist.name = c.getString(1);

						Cursor members = null;
						// The inner try has no catch, so a failing member query ends the whole
						// scan in the outer catch. Playlists added before that point are kept.
						try {
							members = cr.query(Audio.Playlists.Members.getContentUri("external", playlist.id),
									new String[]{Audio.Playlists.Members._ID}, null, null, null);
							if (members != null) {
								// A null members cursor leaves songCount at its initial value.
								playlist.songCount = members.getCount();
							}
						} finally {
							if (members != null)
								members.close();
						}

						result.add(playlist);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		try {
			Collections.sort(result, MediaComparators.playlistNameComparator);
		} catch (Throwable e) {
			AppLog.logException(e);
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("queryPlaylists");

		return result;
	}

	/**
	 * Groups visible music tracks by their parent directory and counts the songs per directory.
	 * Only the direct parent counts, so "/m/a/x.mp3" adds to "/m/a" but not to "/m". The result is
	 * sorted by folderNameComparator.
	 */
	public static List<Folder> queryFolders(Context context) {
		if (AppLog.debugEnabled)
			AppLog.markTime();

		Map<String, Folder> rt = new ArrayMap<String, Folder>();

		if (context != null) {
			ContentResolver cr = context.getContentResolver();

			Cursor c = null;
			try {
				List<String> excludedPaths = getExcludedPaths(context);

				String selection = NOT_EMPTY_MUSIC_SELECTION;
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, new String[]{Audio.Media.DATA}, selection, null, Audio.Media.DATA + " ASC");
				if (!(c == null)) {
					while (c.moveToNext()) {
						String path = c.getString(0);
						if (isInExcludedFolder(excludedPaths, path)) {
							continue;
						}
						// isInExcludedFolder has already skipped null paths. A path without a
						// separator adds to no folder.
						int index = path.lastIndexOf(File.separator);
						if (index >= 0) {
							String fd = path.substring(0, index);
							Folder folder = rt.get(fd);
							if (folder == null) {
								folder = new Folder(fd);
								rt.put(fd, folder);
							}
							folder.songCount++;
						}
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		List<Folder> result = new ArrayList<Folder>(rt.values());

		Collections.sort(result, MediaComparators.folderNameComparator);
		if (AppLog.debugEnabled)
			AppLog.logTiming("queryFolders");

		return result;
	}

	/**
	 * Loads the songs of one folder. With includeFolders, it also loads songs in all subfolders
	 * and applies folder exclusion. Without it, only direct children are loaded and exclusion is
	 * not checked. The SQL order and in-memory sort follow the "folderSort" preference in the same
	 * way as the genre queries.
	 */
	public static List<Song> querySongsByFolder(Context context, Folder folder, boolean includeFolders) {
		if (AppLog.debugEnabled)
			AppLog.markTime();

		List<Song> songs = new ArrayList<Song>();
		int sort = 0;
		if (folder != null && context != null) {
			ContentResolver cr = context.getContentResolver();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sort = sp.getInt("folderSort", 0);
			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.DURATION,
						Audio.Media.ARTIST, Audio.Media.ARTIST_ID, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};

				String where;
				String[] selectArgs;
				List<String> excludedPaths = null;
				// Appending the separator keeps "/m" from matching a sibling like "/music".
				String path = folder.path + File.separator;
				if (includeFolders) {
					where = NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.DATA + " LIKE ?";
					selectArgs = new String[]{path + '%'};
					excludedPaths = getExcludedPaths(context);
				} else {
					where = NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.DATA + " LIKE ?" + " AND " + Audio.Media.DATA + " NOT LIKE ?";
					// With folder "/m", "/m/a.mp3" matches "/m/%". "/m/x/b.mp3" also matches
					// "/m/%/%" and is dropped. A % or _ in the folder path itself acts as a LIKE
					// wildcard.
					selectArgs = new String[]{path + '%', path + '%' + File.separator + '%'};
				}

				String order = sort == 1 ? Audio.Media.TRACK + " ASC" : sort == 3 ? Audio.Media.DATE_ADDED + " DESC" : Audio.Media.TITLE
						+ " ASC";
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, where, selectArgs, order);
				if (!(c == null)) {
					while (c.moveToNext()) {
						String songPath = c.getString(2);
						// excludedPaths stays null in the non-recursive branch, so excluded
						// folders are not checked there.
						if (excludedPaths != null && isInExcludedFolder(excludedPaths, songPath)) {
							continue;
						}

						Song song = new Song();
						song.id = c.getLong(0);
						song.title = c.getString(1);
						song.path = songPath;
						song.duration = c.getLong(3);
						song.artist = c.getString(4);
						song.artistId = c.getLong(5);
						song.album = c.getString(6);
						song.albumId = c.getLong(7);

						songs.add(song);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		try {
			if (sort == 2) {
				Collections.sort(songs, MediaComparators.songArtistComparator);
			} else if (sort == 1) {
				Collections.sort(songs, MediaComparators.songAlbumComparator);
			} else if (sort == 0) {
				Collections.sort(songs, MediaComparators.songTitleComparator);
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		}

		if (AppLog.debugEnabled)
			AppLog.logTiming("querySongs for folder with sort type");

		return songs;
	}

	/**
	 * Splits everything under folder into the immediate subfolders, with a song count for each,
	 * and the songs lying directly in folder. It returns null only for a null context or folder.
	 * Otherwise it returns both lists, possibly empty, sorted like querySongsByFolder.
	 */
	public static Pair<List<Folder>, List<Song>> queryFolderContents(Context context, File folder) {

		Pair<List<Folder>, List<Song>> result = null;

		if (context != null && folder != null) {
			String path = folder.getPath();

			ContentResolver cr = context.getContentResolver();

			Map<String, Folder> folderMap = new ArrayMap<String, Folder>();
			List<Song> songList = new ArrayList<Song>();

			Cursor c = null;
			int sort = 0;
			try {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				sort = sp.getInt("folderSort", 0);

				String[] projections = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.DURATION,
						Audio.Media.ARTIST, Audio.Media.ARTIST_ID, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};

				// The trailing separator makes path.length() the start of the part below the
				// folder in every matching song path.
				if (!path.endsWith(File.separator)) {
					path += File.separator;
				}

				String selection = NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.DATA + " LIKE ?";
				String[] selectionArgs = new String[]{path + '%'};
				String order = sort == 1 ? Audio.Media.TRACK + " ASC" : sort == 3 ? Audio.Media.DATE_ADDED + " DESC" : Audio.Media.TITLE + " " +
						"ASC";

				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, selection, selectionArgs, order);
				if (c != null) {
					List<String> excludedPaths = getExcludedPaths(context);
					while (c.moveToNext()) {
						String songPath = c.getString(2);

						if (isInExcludedFolder(excludedPaths, songPath)) {
							continue;
						}

						// With path "/m/" and song "/m/x/y/z.mp3", the search starts after "/m/"
						// and finds the "/" after "x". subPath is "x", so Folder "/m/x" gains one
						// song, including songs nested deeper. Finding no further separator means
						// the song sits directly in the folder.
						int index = songPath.indexOf(File.separator, path.length());
						if (index > 0) {
							String subPath = songPath.substring(path.length(), index);
							Folder subFolder = folderMap.get(subPath);
							if (subFolder == null) {
								subFolder = new Folder(path + subPath);
								folderMap.put(subPath, subFolder);
							}
							subFolder.songCount++;
						} else {
							Song song = new Song();
							song.id = c.getLong(0);
							song.title = c.getString(1);
							song.path = songPath;
							song.duration = c.getLong(3);
							song.artist = c.getString(4);
							song.artistId = c.getLong(5);
							song.album = c.getString(6);
							song.albumId = c.getLong(7);

							songList.add(song);
						}
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}

			List<Folder> folders = new ArrayList<Folder>();
			folders.addAll(folderMap.values());

			try {
				Collections.sort(folders, MediaComparators.folderNameComparator);
			} catch (Throwable e) {
				AppLog.logException(e);
			}

			try {
				if (sort == 2) {
					Collections.sort(songList, MediaComparators.songArtistComparator);
				} else if (sort == 1) {
					Collections.sort(songList, MediaComparators.songAlbumComparator);
				} else if (sort == 0) {
					Collections.sort(songList, MediaComparators.songTitleComparator);
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			}
			result = new Pair<List<Folder>, List<Song>>(folders, songList);
		}

		return result;
	}

	/**
	 * Inserts a playlist named name and returns its new _ID, read back from the returned URI. It
	 * returns -1 for a null resolver, a failed insert, a null URI, or a read-back that fails or
	 * finds no row.
	 */
	public static long createPlaylist(ContentResolver cr, String name) {
		if (cr != null) {
			ContentValues value = new ContentValues();
			value.put(Audio.Playlists.NAME, name);
			// MediaStore date columns are stored in seconds, so the milliseconds are divided by
			// 1000.
			long time = System.currentTimeMillis() / 1000;
			value.put(Audio.Playlists.DATE_ADDED, time);
			value.put(Audio.Playlists.DATE_MODIFIED, time);
			Uri uri;
			try {
				uri = cr.insert(Audio.Playlists.EXTERNAL_CONTENT_URI, value);
			} catch (Throwable e) {
				// An insert failure returns -1 directly, without logging.
				return -1;
			}
			if (uri != null) {
				Cursor c = null;
				try {
					c = cr.query(uri, new String[]{Audio.Playlists._ID}, null, null, null);
					if (c != null && c.moveToFirst()) {
						return c.getLong(0);
					}
				} catch (Throwable e) {
					AppLog.logException(e);
				} finally {
					if (c != null)
						c.close();
				}
			}
		}

		return -1;
	}

	/**
	 * Renames playlist id. A null or empty name does nothing. There is no try block here, so
	 * provider exceptions reach the caller.
	 */
	public static void renamePlaylist(ContentResolver cr, long id, String name) {
		if (cr != null && !TextUtils.isEmpty(name)) {
			ContentValues value = new ContentValues();
			value.put(Audio.Playlists.NAME, name);
			cr.update(Audio.Playlists.EXTERNAL_CONTENT_URI, value, Audio.Playlists._ID + "=" + id, null);
		}
	}

	/**
	 * Deletes the playlist row matching id. Failures are logged and not reported to the caller.
	 */
	public static void deletePlaylist(ContentResolver cr, long id) {
		if (cr != null) {
			try {
				cr.delete(Audio.Playlists.EXTERNAL_CONTENT_URI, Audio.Playlists._ID + "=" + id, null);
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Removes the song's row from the media table by id. The same log-and-ignore handling of
	 * failures is used by every delete helper below.
	 */
	public static void deleteSong(ContentResolver cr, Song song) {
		if (cr != null && song != null) {
			try {
				cr.delete(Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media._ID + "=" + song.id, null);
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Deletes every media row whose ALBUM_ID matches the album, with no music or exclusion filter.
	 */
	public static void deleteAlbumSongs(ContentResolver cr, Album album) {
		if (cr != null && album != null) {
			try {
				cr.delete(Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media.ALBUM_ID + "=" + album.id, null);
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Deletes every media row credited to artist.id.
	 */
	public static void deleteArtistSongs(ContentResolver cr, Artist artist) {
		if (cr != null && artist != null) {
			try {
				cr.delete(Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media.ARTIST_ID + "=" + artist.id, null);
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Deletes only the files directly inside the folder. It uses the same LIKE and NOT LIKE pair
	 * as the non-recursive querySongsByFolder, so subfolders are untouched.
	 */
	public static void deleteFolderSongs(ContentResolver cr, Folder folder) {
		if (cr != null && folder != null) {
			try {
				String path = folder.path + File.separator;
				cr.delete(Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media.DATA + " LIKE ?" + " AND " + Audio.Media.DATA + " NOT LIKE ?", new
						String[]{path + '%', path + '%' + File.separator + '%'});
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Deletes the genre row with that id.
	 */
	public static void deleteGenre(ContentResolver cr, Genre genre) {
		if (cr != null && genre != null) {
			try {
				cr.delete(Audio.Genres.EXTERNAL_CONTENT_URI, Audio.Genres._ID + "=" + genre.id, null);
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Appends songs to the end of playlistId and returns the count reported by bulkInsert. It
	 * returns 0 for null or empty songs or a null resolver. The bulk insert is not wrapped in try,
	 * so its exceptions reach the caller.
	 */
	public static int insertSongsToPlaylist(ContentResolver cr, List<Song> songs, long playlistId) {
		int count = 0;
		if (songs != null && !songs.isEmpty() && cr != null) {
			int order = 0;

			String[] orderProjection = new String[]{Audio.Playlists.Members.PLAY_ORDER};
			Cursor c = null;
			try {
				// With PLAY_ORDER descending, the first row holds the highest current position. An
				// empty playlist or a failed query leaves order at 0.
				c = cr.query(Audio.Playlists.Members.getContentUri("external", playlistId),
						orderProjection, null, null, Audio.Playlists.Members.PLAY_ORDER + " DESC");
				if (c != null) {
					if (c.moveToFirst()) {
						order = c.getInt(0);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}

			final int startOrder = order;
			ContentValues[] values = new ContentValues[songs.size()];
			for (int i = 0, size = songs.size(); i < size; i++) {
				Song song = songs.get(i);
				ContentValues value = new ContentValues();
				value.put(Audio.Playlists.Members.AUDIO_ID, song.id);
				// Positions continue after the current maximum. With a highest order of 5 and
				// three songs, they get 6, 7 and 8. Duplicates in songs are inserted as separate
				// entries.
				value.put(Audio.Playlists.Members.PLAY_ORDER, startOrder + i + 1);
				values[i] = value;
			}
			count = cr.bulkInsert(Audio.Playlists.Members.getContentUri("external", playlistId), values);
		}

		return count;
	}

	/**
	 * Deletes every member row with this song's audio id, so a song listed twice in the playlist
	 * loses both entries.
	 */
	public static void removeSongFromPlaylist(ContentResolver cr, Song song, long playlistId) {
		if (cr != null && song != null) {
			try {
				cr.delete(Audio.Playlists.Members.getContentUri("external", playlistId),
						Audio.Playlists.Members.AUDIO_ID + "=" + song.id,
						null);
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Delegates to the platform's moveItem, which takes the from and to positions within the
	 * playlist. A null resolver does nothing.
	 */
	public static void moveSongInPlaylist(ContentResolver cr, long playlistId, int from, int to) {
		if (cr != null) {
			Audio.Playlists.Members.moveItem(cr, playlistId, from, to);
		}
	}

	/**
	 * Returns the song with this media id, or null when the resolver is null, no row matches or
	 * the query fails. No music or exclusion filter is applied.
	 */
	public static Song querySongById(ContentResolver cr, long songId) {

		Song song = null;
		if (cr != null) {

			if (AppLog.debugEnabled)
				AppLog.markTime();

			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.DURATION, Audio
						.Media.ARTIST, Audio.Media.ARTIST_ID, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, Audio.Media._ID + "=" + songId, null, null);
				if (!(c == null)) {
					if (c.moveToNext()) {
						song = new Song();
						song.id = c.getLong(0);
						song.title = c.getString(1);
						song.path = c.getString(2);
						song.duration = c.getLong(3);
						song.artist = c.getString(4);
						song.artistId = c.getLong(5);
						song.album = c.getString(6);
						song.albumId = c.getLong(7);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
				song = null;
			} finally {
				if (c != null)
					c.close();
			}

			if (AppLog.debugEnabled)
				AppLog.logTiming("querySong for id");
		}

		return song;
	}

	/**
	 * Loads one album by id with its cover path when the context exposes a database helper. It
	 * returns null for a null context, no match or a failure. The song count is the provider's and
	 * is not filtered by excluded folders.
	 */
	public static Album queryAlbumById(Context context, long id) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		Album album = null;

		if (context != null) {
			Cursor c = null;

			try {
				Map<String, String> imagePathMap = null;
				if (context instanceof DatabaseHelperProvider) {
					imagePathMap = CoverImageDao.getAlbumImagePaths(((DatabaseHelperProvider) context).getDatabaseHelper());
				}

				ContentResolver cr = context.getContentResolver();

				String[] projections = new String[]{Audio.Albums._ID, Audio.Albums.ALBUM, Audio.Albums.ARTIST, Audio.Albums.NUMBER_OF_SONGS,
						Audio.Albums.ALBUM_ART, Audio.Albums.ARTIST_ID};
				c = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, projections, Audio.Albums._ID + "=" + id, null,
						Audio.Albums.ALBUM + " ASC");
				if (c != null && c.moveToNext()) {

					album = new Album();
					album.id = c.getLong(0);
					album.name = c.getString(1);
					album.artist = c.getString(2);
					album.songCount = c.getInt(3);
					album.albumArt = c.getString(4);
					album.artistId = c.getLong(5);

					if (imagePathMap != null) {
						album.artworkUrl = imagePathMap.get(album.name + '$' + album.artist);
					}

				}
			} catch (Throwable e) {
				AppLog.logException(e);
				album = null;
			} finally {
				if (c != null)
					c.close();
			}

			if (AppLog.debugEnabled)
				AppLog.logTiming("queryAlbum with id");
		}

		return album;
	}

	/**
	 * Loads one artist by id, reading albumCount from the provider's NUMBER_OF_ALBUMS rather than
	 * counting album rows as queryArtists does. Thumbnail and image paths are looked up per artist
	 * through the DAOs. It returns null when nothing matches or the query fails.
	 */
	public static Artist queryArtistById(Context context, long id) {

		if (AppLog.debugEnabled)
			AppLog.markTime();

		Artist artist = null;

		if (context != null) {
			ContentResolver cr = context.getContentResolver();

			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Artists._ID, Audio.Artists.ARTIST, Audio.Artists.NUMBER_OF_ALBUMS,
						Audio.Artists.NUMBER_OF_TRACKS};
				c = cr.query(Audio.Artists.EXTERNAL_CONTENT_URI, projections, Audio.Artists._ID + "=" + id, null,
						Audio.Artists.ARTIST + " ASC");
				if (c != null && c.moveToNext()) {

					artist = new Artist();
					artist.id = c.getLong(0);
					artist.name = c.getString(1);
					artist.albumCount = c.getInt(2);
					artist.songCount = c.getInt(3);

					if (context instanceof DatabaseHelperProvider) {
						SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
						artist.thumbnail = ArtistThumbnailDao.getThumbnailPath(helper, artist);
						artist.imageUrl = CoverImageDao.getArtistImagePath(helper, artist);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
				artist = null;
			} finally {
				if (c != null)
					c.close();
			}

			if (AppLog.debugEnabled)
				AppLog.logTiming("queryArtist with id");
		}

		return artist;
	}

	/**
	 * Finds a song whose DATA equals songPath exactly, using a bound argument, and returns the
	 * first match. It returns null for an empty path, no match or an error.
	 */
	public static Song querySongByPath(ContentResolver cr, String songPath) {
		Song song = null;

		if (cr != null && !TextUtils.isEmpty(songPath)) {

			if (AppLog.debugEnabled)
				AppLog.markTime();

			Cursor c = null;
			try {
				String[] projections = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.DURATION, Audio
						.Media.ARTIST, Audio.Media.ARTIST_ID, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};

				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, Audio.Media.DATA + "=?", new String[]{songPath}, null);
				if (!(c == null)) {
					if (c.moveToNext()) {
						song = new Song();
						song.id = c.getLong(0);
						song.title = c.getString(1);
						song.path = c.getString(2);
						song.duration = c.getLong(3);
						song.artist = c.getString(4);
						song.artistId = c.getLong(5);
						song.album = c.getString(6);
						song.albumId = c.getLong(7);
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
				song = null;
			} finally {
				if (c != null)
					c.close();
			}

			if (AppLog.debugEnabled)
				AppLog.logTiming("querySong for path");
		}

		return song;
	}

	public static Song querySongByUri(ContentResolver cr, Uri uri) {
		if (cr != null && uri != null) {
			String path;
			if ("file".equals(uri.getScheme())) {
				path = Uri.decode(uri.getPath());
			} else {
				path = Uri.decode(uri.toString());
			}
			return querySongByPath(cr, path);
		}

		return null;
	}

	/**
	 * For a song in the library, the album is read back by albumId. Otherwise an Album is built
	 * from the song's own fields, leaving songCount and albumArt at their initial values. A null
	 * song gives null.
	 */
	public static Album albumOfSong(Context context, Song song) {
		if (song == null) {
			return null;
		} else if (song.inLibrary) {
			return queryAlbumById(context, song.albumId);
		} else {
			Album album = new Album();
			album.id = song.albumId;
			album.name = song.album;
			album.artist = song.artist;
			album.artistId = song.artistId;
			if (context instanceof DatabaseHelperProvider) {
				album.artworkUrl = CoverImageDao.getAlbumImagePath(((DatabaseHelperProvider) context).getDatabaseHelper(), album);
			}
			return album;
		}
	}

	/**
	 * Returns the parent directory of the first non-empty music track found for the album, for
	 * example "/m/a" for "/m/a/01.mp3". It returns null when there is no such track, the path has
	 * no separator, or the query fails.
	 */
	public static String getAlbumFolderPath(Context context, Album album) {

		String res = null;
		if (context != null && album != null) {
			ContentResolver cr = context.getContentResolver();

			if (cr != null) {
				Cursor c = null;
				try {
					String where = NOT_EMPTY_MUSIC_SELECTION + " AND " + Audio.Media.ALBUM_ID + "=" + album.id;
					// The "limit" query parameter asks the provider for a single row. Only the
					// first row is read either way.
					Uri uri = Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
					c = cr.query(uri, new String[]{Audio.Media.DATA}, where, null, null);
					if (c != null && c.moveToFirst()) {
						String path = c.getString(0);
						if (path != null) {
							int index = path.lastIndexOf(File.separator);
							if (index >= 0) {
								res = path.substring(0, index);
							}
						}
					}
				} catch (Throwable e) {
					AppLog.logException(e);
				} finally {
					if (c != null)
						c.close();
				}
			}
		}
		return res;
	}

	/**
	 * Reports whether a media row with this id exists. It returns false for a null resolver, no
	 * match or a failed query.
	 */
	public static boolean songExists(ContentResolver cr, long songId) {
		if (cr != null) {

			if (AppLog.debugEnabled)
				AppLog.markTime();

			boolean exists = false;
			Cursor c = null;

			try {
				String[] projections = new String[]{Audio.Media._ID};
				c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, Audio.Media._ID + "=" + songId, null, null);
				if (!(c == null)) {
					exists = c.getCount() > 0;
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			} finally {
				if (c != null)
					c.close();
			}

			if (AppLog.debugEnabled)
				AppLog.logTiming("getSongExist for id");

			return exists;
		}

		return false;
	}

	/**
	 * A null path counts as excluded, so callers drop rows without a path. Matching is a plain
	 * string prefix. The entry "/m/a" therefore also hides "/m/ab/x.mp3", and an entry ending in
	 * the separator limits the match to that folder.
	 */
	private static boolean isInExcludedFolder(List<String> excludedFolders, String path) {
		if (path == null) {
			return true;
		}

		if (excludedFolders == null || excludedFolders.isEmpty()) {
			return false;
		}

		for (String prefix : excludedFolders) {
			if (path.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the excluded folder prefixes from ExcludeFolderDao, or an empty list for a null
	 * context. A Context that provides its own helper is read through that helper. Otherwise a
	 * PlayerDatabaseHelper is opened just for this read.
	 */
	private static List<String> getExcludedPaths(Context context) {
		if (context == null) {
			return Collections.emptyList();
		}

		if (context instanceof DatabaseHelperProvider) {
			return ExcludeFolderDao.getExcludedFolders(((DatabaseHelperProvider) context).getDatabaseHelper());
		} else {
			SQLiteOpenHelper helper = null;
			try {
				// The temporary helper is closed in finally even when the read throws. The
				// exception itself still reaches the caller, and most callers catch it as a query
				// failure.
				helper = new PlayerDatabaseHelper(context);
				return ExcludeFolderDao.getExcludedFolders(helper);
			} finally {
				if (helper != null) {
					helper.close();
				}
			}
		}
	}
}
