/*
 * Each test starts the app through Device.start with storage granted, so the sample music is
 * copied to Music/ on the device's storage and scanned into the media provider before any query
 * runs. The tests then call the library, favorites, play-history and excluded-folder helpers with
 * the activity, its content resolver or its database helper, and check titles, tags and counts
 * against those six sample songs. Every test gets a new app, so playlists, favorites, plays and
 * exclusions do not carry over between tests.
 */
package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Folder;
import com.draravel.play.model.Genre;
import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ExcludeFolderDao;
import unnamed.FavoritesDao;
import unnamed.MediaLibrary;
import unnamed.MusicLibraryQuery;

/** The library's queries, as the screens make them from the started app, on the sample music. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Set in start before each test; db is the app's own helper, so the DAO writes land where the
	 * screens read them.
	 */
	private MainActivity activity;
	private ContentResolver resolver;
	private SQLiteOpenHelper db;
	private File music;

	@Before
	public void start() throws Exception {
		activity = Device.start(true).get();
		resolver = activity.getContentResolver();
		db = activity.getDatabaseHelper();
		// The same canonical folder that Device.install copies into, so expected paths compare
		// equal to the scanned song paths.
		music = new File(android.os.Environment.getExternalStorageDirectory(), "Music").getCanonicalFile();
	}

	/**
	 * Finds a song by exact title by walking the whole song list; a title that is missing fails
	 * the test with that title as the message.
	 */
	private Song song(String title) {
		for (Song song : MediaLibrary.querySongs(activity, false)) {
			if (song.title.equals(title)) return song;
		}
		throw new AssertionError(title);
	}

	@Test
	public void songsWithTheirTagsInEachSortOrder() {
		List<Song> songs = MediaLibrary.querySongs(activity, true);
		// With no songSort saved, the six titles come back A to Z, which puts Harbor at index 2
		// and Tide at index 5.
		assertEquals(Arrays.asList("Blue Night", "Dawn", "Harbor", "Late Train", "Noon", "Tide"), Screens.titles(songs));
		Song harbor = songs.get(2);
		Song tide = songs.get(5);
		assertEquals(new File(music, "Ana Lima/02 Tide.mp3").getPath(), tide.path);
		assertEquals("Guest Voice", tide.artist);
		assertEquals("Sea Songs", tide.album);
		assertTrue(tide.duration > 2000 && tide.duration < 3000);
		// Harbor and Tide share the album Sea Songs but not the artist, since Tide is tagged with
		// the guest artist.
		assertEquals(harbor.albumId, tide.albumId);
		assertNotEquals(harbor.artistId, tide.artistId);

		// Each saved sort order is checked only by the song it puts first or sixth, not by the
		// whole list.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("songSort", 1).commit();
		assertEquals("Morning Light", MediaLibrary.querySongs(activity, true).get(0).album);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("songSort", 2).commit();
		assertEquals("Ana Lima", MediaLibrary.querySongs(activity, true).get(0).artist);
		assertEquals("Guest Voice", MediaLibrary.querySongs(activity, true).get(5).artist);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("songSort", 3).commit();
		assertTrue(MediaLibrary.querySongs(activity, true).get(5).path.contains("Bruno Reis"));
	}

	@Test
	public void albumsArtistsAndGenresWithTheirCounts() {
		List<Album> albums = MediaLibrary.queryAlbums(activity);
		assertEquals(3, albums.size());
		for (Album album : albums) {
			// Three albums of two songs each account for all six sample songs.
			assertEquals(2, album.songCount);
		}

		List<String> artists = new ArrayList<String>();
		for (Artist artist : MediaLibrary.queryArtists(activity)) {
			artists.add(artist.name + " " + artist.albumCount + "/" + artist.songCount);
		}
		// Each entry reads name, albums/songs: Ana Lima has 3 songs over 2 albums, and Guest Voice
		// has 1 song but no album of its own.
		assertEquals(Arrays.asList("Ana Lima 2/3", "Bruno Reis 1/2", "Guest Voice 0/1"), artists);
		// by album artist, an artist who owns no album is left out
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("showOptions", "album").commit();
		assertEquals(2, MediaLibrary.queryArtists(activity).size());

		List<String> genres = new ArrayList<String>();
		for (Genre genre : MediaLibrary.queryGenres(resolver, null)) {
			genres.add(genre.name + " " + genre.albumCount + "/" + genre.songCount);
		}
		// containsAll, so genres other than these two may also be listed.
		assertTrue(genres.containsAll(Arrays.asList("Jazz 1/2", "Pop 2/4")));
	}

	@Test
	public void foldersFlatAndAsATree() {
		List<String> flat = new ArrayList<String>();
		for (Folder folder : MediaLibrary.queryFolders(activity)) {
			flat.add(folder.name + " " + folder.songCount);
		}
		// 4 + 2 = 6, so between them these two folders hold every sample song.
		assertTrue(flat.containsAll(Arrays.asList("Ana Lima 4", "Bruno Reis 2")));

		// first holds the subfolders of Music (the two artist folders), second holds the songs in
		// the folder itself.
		List<Folder> children = MediaLibrary.queryFolderContents(activity, music).first;
		assertEquals(2, children.size());
		assertEquals(2, MediaLibrary.queryFolderContents(activity, new File(music, "Bruno Reis")).second.size());
	}

	@Test
	public void searchFindsSongsAlbumsAndArtists() {
		List<Song> songs = new ArrayList<Song>();
		MediaLibrary.searchSongs(activity, "night", songs, 10);
		assertEquals(Arrays.asList("Blue Night"), Screens.titles(songs));
		List<Album> albums = new ArrayList<Album>();
		MediaLibrary.searchAlbums(activity, "sea", albums, 10);
		assertEquals("Sea Songs", albums.get(0).name);
		List<Artist> artists = new ArrayList<Artist>();
		MediaLibrary.searchArtists(activity, "bruno", artists, 10);
		assertEquals("Bruno Reis", artists.get(0).name);
		songs.clear();
		MediaLibrary.searchSongs(activity, "nothing like this", songs, 10);
		assertTrue(songs.isEmpty());
	}

	@Test
	public void playlistIsCreatedFilledReorderedRenamedAndDeleted() {
		long id = MediaLibrary.createPlaylist(resolver, "Mix");
		MediaLibrary.insertSongsToPlaylist(resolver, Arrays.asList(song("Dawn"), song("Noon"), song("Tide")), id);
		// get(0) relies on Mix being the only playlist, which the empty list after the delete also
		// shows.
		Playlist mix = MediaLibrary.queryPlaylists(resolver).get(0);
		assertEquals(3, mix.songCount);

		// Moving position 0 to 2 takes Dawn from the front to the end: Dawn, Noon, Tide becomes
		// Noon, Tide, Dawn.
		MediaLibrary.moveSongInPlaylist(resolver, id, 0, 2);
		assertEquals(Arrays.asList("Noon", "Tide", "Dawn"), Screens.titles(MediaLibrary.querySongsByPlaylist(resolver, mix)));
		MediaLibrary.removeSongFromPlaylist(resolver, song("Tide"), id);
		assertEquals(Arrays.asList("Noon", "Dawn"), Screens.titles(MediaLibrary.querySongsByPlaylist(resolver, mix)));

		MediaLibrary.renamePlaylist(resolver, id, "Morning");
		// mix keeps its id after the rename, so it still names the same playlist in the queries
		// above.
		assertEquals("Morning", MediaLibrary.queryPlaylists(resolver).get(0).name);
		MediaLibrary.deletePlaylist(resolver, id);
		assertTrue(MediaLibrary.queryPlaylists(resolver).isEmpty());
	}

	@Test
	public void favoritesPlayHistoryAndNewlyAdded() throws InterruptedException {
		FavoritesDao.addFavorite(db, song("Harbor").path);
		assertTrue(FavoritesDao.isFavorite(db, song("Harbor").path));
		assertEquals(Arrays.asList("Harbor"), Screens.titles(FavoritesDao.getFavoriteSongs(resolver, db)));
		FavoritesDao.removeFavorite(db, song("Harbor").path);
		assertFalse(FavoritesDao.isFavorite(db, song("Harbor").path));

		MusicLibraryQuery.recordPlay(db, song("Noon"));
		Thread.sleep(1100); // plays are stamped with the wall clock, in seconds
		MusicLibraryQuery.recordPlay(db, song("Dawn"));
		MusicLibraryQuery.recordPlay(db, song("Dawn"));
		// Dawn has 2 plays and Noon 1, so Dawn comes first.
		assertEquals(Arrays.asList("Dawn", "Noon"), Screens.titles(MusicLibraryQuery.queryMostPlayedSongs(resolver, db)));
		// Without the sleep both plays could share one second and the recent order would be a tie.
		assertEquals("Dawn", MusicLibraryQuery.queryRecentlyPlayedSongs(resolver, db).get(0).title);
		MusicLibraryQuery.removePlayHistory(db, song("Noon"));
		assertEquals(Arrays.asList("Dawn"), Screens.titles(MusicLibraryQuery.queryMostPlayedSongs(resolver, db)));

		// All six scanned songs count as newly added.
		assertEquals(6, MusicLibraryQuery.queryNewlyAddedSongs(resolver).size());
	}

	@Test
	public void anExcludedFolderLeavesEveryList() {
		ExcludeFolderDao.addExcludedFolder(db, new File(music, "Bruno Reis").getPath());
		// Blue Night and Late Train are the two songs in Bruno Reis, so 4 songs, 2 albums and 1
		// folder are left.
		assertEquals(Arrays.asList("Dawn", "Harbor", "Noon", "Tide"), Screens.titles(MediaLibrary.querySongs(activity, true)));
		assertEquals(2, MediaLibrary.queryAlbums(activity).size());
		assertEquals(1, MediaLibrary.queryFolders(activity).size());
	}
}
