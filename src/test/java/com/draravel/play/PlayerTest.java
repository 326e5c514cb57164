/*
 * Robolectric tests that drive the music player screen through its views, toolbar menu, dialogs,
 * view intents and service commands, then check both what the screen shows and what the
 * QueueController from Device.service reports. Most tests call openPlayer, which starts the app,
 * taps a song on the Songs tab and clicks the mini player; the rest reach the player through
 * Device.view or a raw intent. The helpers act and then call Screens.settle, and the ones that
 * wait on background work (deletes, screen starts, pager, lyrics) poll in bounded loops rather
 * than waiting once. The queue order the assertions depend on is Blue Night, Dawn, Harbor, Late
 * Train, Noon, Tide, numbered 1/6 to 6/6.
 */
package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;
import com.draravel.play.view.SliderView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.AddToPlaylistDialog;
import unnamed.AppUtils;
import unnamed.DeleteConfirmDialog;
import unnamed.FavoritesDao;
import unnamed.MediaLibrary;
import unnamed.PlaybackState;
import unnamed.QueueController;
import unnamed.R;
import unnamed.RepeatMode;
import unnamed.SetAsDialog;

/**
 * The fixed screen qualifiers keep view sizes the same from run to run, which the touch, swipe and
 * drag helpers rely on because they compute coordinates from view widths and heights.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {

	/** Starts the app, plays the named song from the Songs tab and opens the player from the mini player. */
	static PlayerActivity openPlayer(String title) throws Exception {
		// Passes start as true so the app is launched first; use the two-argument form when the
		// test already started the device.
		return openPlayer(title, true);
	}

	/**
	 * Opens the player by clicking the view of the fragment hosted at R.id.player on the main
	 * screen, which is the mini player. Pass start as false after calling Device.start yourself,
	 * for example to edit a file's tags before playback.
	 */
	static PlayerActivity openPlayer(String title, boolean start) throws Exception {
		Activity main = playFromSongs(title, start);
		((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.player).getView().performClick();
		// Settles before reading the top activity, so the player started by the click is the one
		// Device.top returns.
		Screens.settle();
		Activity top = Device.top();
		Screens.settle();
		// If the click opened anything other than the player, this cast throws and the test fails
		// here.
		return (PlayerActivity) top;
	}

	/** Starts the app and taps the named song on the Songs tab; returns the main screen. */
	static Activity playFromSongs(String title, boolean start) throws Exception {
		// Only launches the app when asked, so a test can change files on the device between
		// starting it and playing a song.
		if (start) Device.start(true);
		Screens.settle();
		Activity main = Device.top();
		Screens.tab(main, "Songs");
		// Finds the view showing this exact title and clicks it, which starts playback. The method
		// returns the main screen, not the player.
		Screens.find(main.getWindow().getDecorView(), title).performClick();
		Screens.settle();
		return main;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * String.valueOf turns a missing description into the string "null" instead of throwing.
	 */
	static String description(Activity a, int id) {
		return String.valueOf(a.findViewById(id).getContentDescription());
	}

	/**
	 * The tests read queue, index, shuffle, repeat and playback state from here, so they can check
	 * the service behind the screen and not only what the screen shows.
	 */
	static QueueController service() {
		return Device.service.get();
	}

	/** Sends the service a command as the notification and the widget do. */
	static void command(String command) {
		// Builds the same intent the notification and widget send, with the action
		// "com.draravel.play.cmd" and the command name as the "command" extra.
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, MusicService.class).setAction("com.draravel.play.cmd").putExtra("command", command));
		// Idles so the service has handled the command before the caller asserts.
		Device.idle();
	}

	/**
	 * Builds one event of the given action at x and at the view's vertical centre, with equal down
	 * and event times. A DOWN followed by an UP at the same x is a tap with no drag in between.
	 */
	static void touch(View v, int action, float x) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		// Recycling returns the event to MotionEvent's pool once the view has consumed it.
		e.recycle();
	}

	/**
	 * Harbor is third of six songs in the queue, so the counter reads 3/6 and next goes to Late
	 * Train at 4/6.
	 */
	@Test
	public void displayFollowsTheService() throws Exception {
		PlayerActivity player = openPlayer("Harbor");

		assertEquals("Harbor", text(player, R.id.text1));
		assertEquals("Ana Lima", text(player, R.id.text2));
		assertEquals("Sea Songs", text(player, R.id.text3));
		assertEquals("3/6", text(player, R.id.text4));
		// text6 shows the song's total length, text5 the elapsed time.
		assertEquals("00:02", text(player, R.id.text6));
		// times are rounded to the second, carried into the minutes
		assertEquals("01:00", AppUtils.formatDuration(59600));
		// The play/pause button's description names the action it performs, so it reads Pause
		// while the song plays.
		assertEquals("Pause", description(player, R.id.button3));
		// 1.3 s into the song; the service reports the position on a wall-clock timer every 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(1300 - Device.service.get().getPlaybackPosition(), TimeUnit.MILLISECONDS);
		// Because the position timer follows the wall clock, the test also sleeps in real time, up
		// to 20 × 100 ms, until the elapsed time reaches 00:01.
		for (int i = 0; i < 20 && !"00:01".equals(text(player, R.id.text5)); i++) {
			Thread.sleep(100);
			Screens.settle();
		}
		assertEquals("00:01", text(player, R.id.text5));
		// The slider's value is in whole seconds here: it reads 1 at 1.3 s, the same as text5.
		assertEquals(1, ((SliderView) player.findViewById(R.id.slider)).getValue());

		// A command sent to the service, not a click on the screen, must still update the open
		// player.
		command("next");
		Screens.settle();
		assertEquals("Late Train", text(player, R.id.text1));
		assertEquals("4/6", text(player, R.id.text4));

		command("pause");
		Screens.settle();
		assertEquals("Play", description(player, R.id.button3));
	}

	@Test
	public void transportControlsDriveTheService() throws Exception {
		PlayerActivity player = openPlayer("Harbor");

		player.findViewById(R.id.button3).performClick();
		Screens.settle();
		// isPlayingOrBuffering counts buffering as playing, so the check does not depend on
		// whether playback has actually started yet.
		assertFalse(PlaybackState.isPlayingOrBuffering(service().getState()));
		assertEquals("Play", description(player, R.id.button3));
		player.findViewById(R.id.button3).performClick();
		Screens.settle();
		assertTrue(PlaybackState.isPlayingOrBuffering(service().getState()));

		player.findViewById(R.id.button4).performClick();
		Screens.settle();
		assertEquals("Late Train", text(player, R.id.text1));
		player.findViewById(R.id.button2).performClick();
		Screens.settle();
		assertEquals("Harbor", text(player, R.id.text1));

		SliderView slider = player.findViewById(R.id.slider);
		// A tap at the slider's right edge, a down and up with no move in between, seeks by
		// position alone.
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() - 1);
		touch(slider, MotionEvent.ACTION_UP, slider.getWidth() - 1);
		Screens.settle();
		assertEquals(1000, Device.service.get().getPlaybackPosition(), 300);
	}

	@Test
	public void holdingNextOrPreviousScans() throws Exception {
		PlayerActivity player = openPlayer("Harbor");
		// Paused first, so playback does not move the position while the button is held.
		service().pause();
		Screens.settle();
		// The song's length from the queue entry is the position expected after scanning to the
		// end.
		long length = service().getQueue().get(service().getQueueIndex()).duration;

		View next = player.findViewById(R.id.button4);
		touch(next, MotionEvent.ACTION_DOWN, 1);
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		touch(next, MotionEvent.ACTION_UP, 1);
		Screens.settle();
		// The title stays Harbor, so a long press did not also count as a tap on next.
		assertEquals("Harbor", text(player, R.id.text1));
		assertEquals(length, Device.service.get().getPlaybackPosition(), 100);

		View prev = player.findViewById(R.id.button2);
		touch(prev, MotionEvent.ACTION_DOWN, 1);
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		touch(prev, MotionEvent.ACTION_UP, 1);
		Screens.settle();
		assertEquals("Harbor", text(player, R.id.text1));
		assertEquals(0, Device.service.get().getPlaybackPosition(), 100);
	}

	@Test
	public void shuffleAndRepeatChangeStateWithIconAndToast() throws Exception {
		PlayerActivity player = openPlayer("Harbor");
		assertFalse(service().isActive());

		player.findViewById(R.id.button1).performClick();
		Screens.settle();
		assertTrue(service().isActive());
		assertEquals("Shuffle on", description(player, R.id.button1));
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		// Turning shuffle on moves the current song to the front of the queue at index 0, so
		// playback continues without a jump.
		assertEquals("Harbor", service().getQueue().get(0).title);
		assertEquals(0, service().getQueueIndex());

		player.findViewById(R.id.button1).performClick();
		Screens.settle();
		assertFalse(service().isActive());
		assertEquals("Shuffle off", description(player, R.id.button1));
		assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
		// Turning shuffle off restores the library order, which puts Harbor back at index 2, the
		// 3/6 shown earlier.
		assertEquals("Harbor", service().getQueue().get(2).title);
		assertEquals(2, service().getQueueIndex());

		List<String> modes = new ArrayList<>();
		// Three presses of the repeat button step through three modes. Each mode's label must
		// match the toast and the button description, and the set of labels must hold three
		// distinct values, so no mode repeats within the cycle.
		for (int i = 0; i < 3; i++) {
			player.findViewById(R.id.button5).performClick();
			Screens.settle();
			RepeatMode mode = service().getPlayQueue();
			modes.add(ShadowToast.getTextOfLatestToast());
			assertEquals(player.getString(mode.getLabelResId()), ShadowToast.getTextOfLatestToast());
			assertEquals(ShadowToast.getTextOfLatestToast(), description(player, R.id.button5));
		}
		assertEquals(3, new HashSet<>(modes).size());
	}

	@Test
	public void heartAddsAndRemovesTheFavourite() throws Exception {
		PlayerActivity player = openPlayer("Harbor");
		String path = service().getQueue().get(service().getQueueIndex()).path;

		menu(player, R.id.menu_favorite);
		Screens.settle();
		assertTrue(FavoritesDao.isFavorite(player.getDatabaseHelper(), path));
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		// The icon is compared by the drawable resource it was created from, a filled heart when
		// the song is a favourite and an outlined one when it is not.
		assertEquals(R.drawable.ic_favorite_24dp, iconOf(player, R.id.menu_favorite));

		menu(player, R.id.menu_favorite);
		Screens.settle();
		assertFalse(FavoritesDao.isFavorite(player.getDatabaseHelper(), path));
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_favorite_border_24dp, iconOf(player, R.id.menu_favorite));
	}

	/** The player's menu, as its toolbar shows it once the frame is drawn. */
	static Menu toolbarMenu(Activity a) {
		// Idles 100 ms of main looper time so the toolbar has inflated and prepared its menu
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	/** Taps a toolbar or overflow menu item. */
	static void menu(Activity a, int id) throws Exception {
		Menu menu = toolbarMenu(a);
		// Fails on a hidden item rather than acting on it, since performIdentifierAction would run
		// a hidden item too.
		assertTrue(menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
		Screens.settle();
	}

	static int iconOf(Activity a, int id) {
		// Robolectric's drawable shadow records the resource id the icon was loaded from, which is
		// compared against the expected drawable.
		return shadowOf(toolbarMenu(a).findItem(id).getIcon()).getCreatedFromResId();
	}

	/** The screen the app opens over the given one, once its background loading has finished. */
	static Activity above(Activity current) throws Exception {
		// Polls Device.top up to 50 settles while it is still the current screen. If nothing
		// opens, current is returned and the caller's type check fails.
		Activity top = Device.top();
		for (int i = 0; i < 50 && top == current; i++) {
			Screens.settle();
			top = Device.top();
		}
		Screens.settle();
		return top;
	}

	/** Goes back from the screen on top to the one below it. */
	static Activity back(Activity top) throws Exception {
		// Reads the screen below right after finishing the top one, then settles so it is resumed
		// before the test goes on.
		top.finish();
		Activity below = Device.top();
		Screens.settle();
		return below;
	}

	@Test
	public void menuItemsAndFabOpenTheirScreens() throws Exception {
		PlayerActivity player = openPlayer("Tide");

		menu(player, R.id.menu_album);
		Activity album = above(player);
		assertTrue(album instanceof AlbumActivity);
		assertEquals("Sea Songs", ((Album) album.getIntent().getParcelableExtra("album")).name);
		assertEquals(player, back(album));

		menu(player, R.id.menu_artist);
		Activity artist = above(player);
		assertTrue(artist instanceof ArtistActivity);
		assertEquals("Guest Voice", ((Artist) artist.getIntent().getParcelableExtra("artist")).name);
		assertEquals(player, back(artist));

		menu(player, R.id.menu_edit_tag);
		Screens.settle();
		// The tag editor is read right after settling rather than through above, which waits for a
		// screen to replace the player.
		Activity tags = Device.top();
		assertTrue(tags instanceof TagSongActivity);
		assertEquals("Tide", ((Song) tags.getIntent().getParcelableExtra("song")).title);
		assertEquals(player, back(tags));

		// The floating button opens the play queue.
		player.findViewById(R.id.fab).performClick();
		Screens.settle();
		assertTrue(Device.top() instanceof QueueActivity);
	}

	@Test
	public void addToPlaylistCreatesAPlaylistWithTheSong() throws Exception {
		PlayerActivity player = openPlayer("Tide");

		// The first row of the add-to-playlist list opens the new-playlist name dialog; confirming
		// it creates the playlist with the current song.
		menu(player, R.id.add2playlist);
		Screens.settle();
		Dialog list = ShadowDialog.getLatestDialog();
		assertTrue(list instanceof AddToPlaylistDialog);
		ListView rows = (ListView) Screens.first(list.getWindow().getDecorView(), ListView.class);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Screens.settle();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Screens.first(name.getWindow().getDecorView(), EditText.class)).setText("Evening");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();

		Playlist evening = null;
		// Looks up the new playlist by name in the media library, so the check covers what was
		// stored and not only what the dialog showed.
		for (Playlist p : MediaLibrary.queryPlaylists(player.getContentResolver())) {
			if ("Evening".equals(p.name)) evening = p;
		}
		List<Song> songs = MediaLibrary.querySongsByPlaylist(player.getContentResolver(), evening);
		assertEquals(1, songs.size());
		assertEquals("Tide", songs.get(0).title);
	}

	@Test
	public void deleteRemovesTheFileAndPlaysTheNextSong() throws Exception {
		PlayerActivity player = openPlayer("Harbor");
		Song harbor = service().getQueue().get(service().getQueueIndex());

		menu(player, R.id.delete);
		Screens.settle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof DeleteConfirmDialog);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion runs in the background, so the test settles up to 50 times until the file is
		// gone.
		for (int i = 0; i < 50 && new File(harbor.path).exists(); i++) Screens.settle();
		Screens.settle();

		assertFalse(new File(harbor.path).exists());
		// The media library entry must be gone as well as the file.
		assertEquals(null, MediaLibrary.querySongByPath(player.getContentResolver(), harbor.path));
		assertEquals("Late Train", text(player, R.id.text1));
		assertEquals(5, service().getQueue().size());
	}

	@Test
	public void deleteRemovesTheSongChosenThoughPlaybackMovesOnWhileItAsks() throws Exception {
		PlayerActivity player = openPlayer("Harbor");
		Song harbor = service().getQueue().get(service().getQueueIndex());
		menu(player, R.id.delete);
		Screens.settle();
		command("next");
		Screens.settle();
		Song next = service().getQueue().get(service().getQueueIndex());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 50 && new File(harbor.path).exists(); i++) Screens.settle();
		Screens.settle();

		assertEquals(null, MediaLibrary.querySongByPath(player.getContentResolver(), harbor.path));
		assertEquals(next.id, MediaLibrary.querySongByPath(player.getContentResolver(), next.path).id);
	}

	@Test
	public void viewIntentPlaysALibraryFileAsItsSong() throws Exception {
		Device.start(true);
		Screens.settle();
		// The canonical file path is used both to open the file and to look it up in the library.
		File tide = new File(Environment.getExternalStorageDirectory(), "Music/Ana Lima/02 Tide.mp3").getCanonicalFile();

		PlayerActivity player = (PlayerActivity) Device.view(tide);

		Song playing = service().getQueue().get(service().getQueueIndex());
		assertEquals("Tide", playing.title);
		assertTrue(playing.inLibrary);
		// A file that is already in the library plays as its library song, with the same id and
		// marked inLibrary, not as a temporary entry.
		assertEquals(MediaLibrary.querySongByPath(player.getContentResolver(), tide.getPath()).id, playing.id);
		assertTrue(PlaybackState.isPlayingOrBuffering(service().getState()));
		assertEquals("Tide", text(player, R.id.text1));
	}

	/** An audio file in the downloads, outside the music library; the device plays it as it plays any audio file. */
	static File outsideFile() throws Exception {
		// Download/Outside.mp3 is outside the Music folder, so the library does not hold it until
		// it is scanned.
		File outside = new File(Environment.getExternalStorageDirectory(), "Download/Outside.mp3");
		outside.getParentFile().mkdirs();
		// Files.copy without REPLACE_EXISTING throws if the target already exists, so this can run
		// once per test.
		Files.copy(new File(Device.SAMPLES, "Ana Lima/02 Tide.mp3").toPath(), outside.toPath());
		return outside;
	}

	@Test
	public void viewIntentPlaysAnOutsideFileAsATemporarySongAndScansIt() throws Exception {
		Device.start(true);
		Screens.settle();
		File outside = outsideFile();
		AudioFile audio = AudioFileIO.read(outside);
		audio.getTag().setField(FieldKey.TITLE, "Rain Dance");
		audio.getTag().setField(FieldKey.ARTIST, "Lia Sol");
		audio.commit();

		PlayerActivity player = (PlayerActivity) Device.view(outside);

		Song playing = service().getQueue().get(service().getQueueIndex());
		// The file plays as a temporary song keyed by its own path.
		assertFalse(playing.inLibrary);
		assertEquals(outside.getPath(), playing.path);
		assertEquals("Rain Dance", text(player, R.id.text1));
		assertEquals("Lia Sol", text(player, R.id.text2));
		assertTrue(PlaybackState.isPlayingOrBuffering(service().getState()));
		// Viewing the file also scans it into the media library; the scanned entry must carry the
		// new title and the same duration as the song playing.
		List<Song> scanned = MediaLibrary.querySongsByPaths(player.getContentResolver(), new HashSet<>(Arrays.asList(outside.getPath())));
		assertEquals("Rain Dance", scanned.get(0).title);
		assertEquals(scanned.get(0).duration, playing.duration);
	}

	@Test
	public void swipingTheCoverPlaysTheNextOrPreviousSong() throws Exception {
		PlayerActivity player = openPlayer("Harbor");
		// Paused while waiting for the cover pager, then resumed, so the swipe is checked against
		// a player that is playing.
		service().pause();
		ViewPager pager = pagerShown(player);
		service().play();
		Screens.settle();

		// Swiping with -1 shows the next page and must play that song. Two swipes the other way
		// then go from Late Train to Harbor to Dawn.
		swipe(pager, -1);
		assertEquals("Late Train", service().getQueue().get(service().getQueueIndex()).title);
		assertEquals("Late Train", text(player, R.id.text1));
		assertTrue(PlaybackState.isPlayingOrBuffering(service().getState()));

		swipe(pager, 1);
		swipe(pager, 1);
		assertEquals("Dawn", text(player, R.id.text1));
	}

	@Test
	public void theCoverPagerWrapsAroundAndKeepsAPausedPlayerPaused() throws Exception {
		PlayerActivity player = openPlayer("Blue Night");
		service().pause();
		ViewPager pager = pagerShown(player);

		swipe(pager, 1);
		assertEquals("Tide", text(player, R.id.text1));
		assertEquals("6/6", text(player, R.id.text4));
		// Changing pages while paused changes the song but must not start playback.
		assertFalse(PlaybackState.isPlayingOrBuffering(service().getState()));

		swipe(pager, -1);
		assertEquals("Blue Night", text(player, R.id.text1));
		assertEquals("1/6", text(player, R.id.text4));
	}

	/**
	 * The cover pager, once shown: when the song has a cover, the player first shows it alone for
	 * the shared transition from the mini player, and the pager only after that.
	 */
	static ViewPager pagerShown(Activity player) throws Exception {
		ViewPager pager = player.findViewById(R.id.pager);
		// Waits up to 40 × 100 ms, four seconds of main looper time, for the pager to become
		// visible, then asserts it did.
		for (int i = 0; i < 40 && pager.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
		Screens.settle();
		assertEquals(View.VISIBLE, pager.getVisibility());
		return pager;
	}

	/** Drags the pager by most of its width: -1 shows the next page, 1 the previous one. */
	static void swipe(ViewPager pager, int direction) throws Exception {
		// Moves the fake drag in ten steps of one fifteenth of the pager's width, two thirds of it
		// in all. For example, a 720 px wide pager moves 48 px per step, 480 px in all. Each step
		// idles 16 ms, about one frame.
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			pager.fakeDragBy(direction * pager.getWidth() / 15f);
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
		}
		pager.endFakeDrag();
		// The last second of idling lets the page settle and the song change before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		Screens.settle();
	}

	@Test
	public void lyricsItemShowsTheEmbeddedLyrics() throws Exception {
		// The device is started before the tag is written, so openPlayer is then called with start
		// false.
		Device.start(true);
		File tide = new File(Environment.getExternalStorageDirectory(), "Music/Ana Lima/02 Tide.mp3");
		AudioFile file = AudioFileIO.read(tide);
		Tag tag = file.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.LYRICS, "First line\r\nSecond line");
		file.commit();
		PlayerActivity player = openPlayer("Tide", false);
		// The lyrics item becomes visible only once the song's lyrics are read, so the test polls
		// up to 50 settles for it.
		for (int i = 0; i < 50 && !toolbarMenu(player).findItem(R.id.menu_lyrics).isVisible(); i++) Screens.settle();

		menu(player, R.id.menu_lyrics);
		assertEquals(View.VISIBLE, player.findViewById(R.id.lyricsPanel).getVisibility());
		assertEquals("First line\nSecond line", text(player, R.id.lyrics));

		menu(player, R.id.menu_lyrics);
		assertEquals(View.GONE, player.findViewById(R.id.lyricsPanel).getVisibility());

		doubleTap(player.findViewById(R.id.pager));
		assertEquals(View.VISIBLE, player.findViewById(R.id.lyricsPanel).getVisibility());
		doubleTap(player.findViewById(R.id.lyrics));
		assertEquals(View.GONE, player.findViewById(R.id.lyricsPanel).getVisibility());

		// The next song, Blue Night, has no embedded lyrics, so the item must hide again.
		player.findViewById(R.id.button4).performClick();
		Screens.settle();
		assertFalse(toolbarMenu(player).findItem(R.id.menu_lyrics).isVisible());
	}

	static void doubleTap(View v) throws Exception {
		// Sends two taps of 50 ms with a 100 ms gap, all sharing one down time, at the view's
		// centre. The gap is within the platform's 300 ms double-tap timeout, so a gesture
		// detector sees a double tap.
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		long[] times = {0, 50, 150, 200};
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + times[i], actions[i], v.getWidth() / 2f, v.getHeight() / 2f, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		Screens.settle();
	}

	@Test
	public void shareOffersTheSongFile() throws Exception {
		// The support library keeps its share targets per process: drop the ones of earlier tests' devices.
		Field registry = Class.forName("android.support.v7.widget.ActivityChooserModel").getDeclaredField("sDataModelRegistry");
		registry.setAccessible(true);
		((Map<?, ?>) registry.get(null)).clear();
		Application app = RuntimeEnvironment.getApplication();
		ComponentName target = new ComponentName("com.example.share", "com.example.share.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("audio/*");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
		PlayerActivity player = openPlayer("Tide");
		String path = service().getQueue().get(service().getQueueIndex()).path;

		Menu menu = toolbarMenu(player);
		// Performing the share item fills its submenu with targets, and choosing the first one
		// starts the send intent.
		menu.performIdentifierAction(R.id.menu_share, 0);
		Screens.settle();
		SubMenu targets = menu.findItem(R.id.menu_share).getSubMenu();
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
		Screens.settle();

		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/*", send.getType());
		assertEquals(target, send.getComponent());
		// The shared stream is a file Uri for the song's path.
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The user's choice on the system's "modify system settings" screen for the app. */
	static void writeSettings(int mode) {
		Application app = RuntimeEnvironment.getApplication();
		// Sets the WRITE_SETTINGS app-op the system checks. MODE_ERRORED makes the app ask for the
		// grant; MODE_ALLOWED means the user gave it.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setAsMakesTheSongTheRingtoneAfterTheSettingsGrant() throws Exception {
		PlayerActivity player = openPlayer("Tide");
		Song tide = service().getQueue().get(service().getQueueIndex());
		writeSettings(AppOpsManager.MODE_ERRORED);

		menu(player, R.id.menu_set_as);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SetAsDialog);
		ListView rows = (ListView) Screens.first(dialog.getWindow().getDecorView(), ListView.class);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Rows 0 and 2 are chosen here; the results below show they set the ringtone and the alarm
		// but not the notification sound.
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();

		Intent request = writeSettingsRequest(player);
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE));
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The system settings screen returns RESULT_CANCELED even when the user grants the
		// permission, so the app must check the grant itself rather than the result code.
		shadowOf(player).receiveResult(request, Activity.RESULT_CANCELED, null);
		Screens.settle();

		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tide.id);
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE));
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_ALARM));
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_NOTIFICATION));
		Cursor c = player.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.IS_ALARM,
				MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
		assertTrue(c.moveToFirst());
		// The media store flags the song as alarm and ringtone but not notification, in the column
		// order of the query.
		assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(c.getInt(0), c.getInt(1), c.getInt(2)));
		c.close();
	}

	@Test
	public void setAsAsksAgainWhenTheGrantIsRefusedAndNotWhenItIsGiven() throws Exception {
		PlayerActivity player = openPlayer("Tide");
		Song tide = service().getQueue().get(service().getQueueIndex());
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tide.id);
		writeSettings(AppOpsManager.MODE_ERRORED);

		setAs(player, 1);
		Intent request = writeSettingsRequest(player);
		shadowOf(player).receiveResult(request, Activity.RESULT_CANCELED, null);
		Screens.settle();
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_NOTIFICATION));
		// The view labelled Edit is the action shown after a refused grant; clicking it must open
		// the settings request again.
		Screens.find(player.getWindow().getDecorView(), "Edit").performClick();
		Screens.settle();
		request = writeSettingsRequest(player);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(player).receiveResult(request, Activity.RESULT_CANCELED, null);
		Screens.settle();
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_NOTIFICATION));

		setAs(player, 0);
		assertEquals(null, writeSettingsRequest(player));
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_ALARM));
	}

	/** The request for the system's "modify system settings" screen that the app made, if any. */
	static Intent writeSettingsRequest(Activity player) {
		// Drains the activities started for result until it finds the write-settings request. Any
		// others it passes are consumed, and null means no such request was made.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(player).getNextStartedActivityForResult()) != null; ) {
			if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(i.intent.getAction())) {
				// The request must use code 1012 and name the app's own package, in the form
				// package:name, so the system opens the right settings page.
				assertEquals(1012, i.requestCode);
				assertEquals(Uri.parse("package:" + player.getPackageName()), i.intent.getData());
				return i.intent;
			}
		}
		return null;
	}

	/** Picks one more sound type in the Set as dialog and confirms it. */
	static void setAs(Activity player, int row) throws Exception {
		menu(player, R.id.menu_set_as);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) Screens.first(dialog.getWindow().getDecorView(), ListView.class);
		rows.performItemClick(rows.getChildAt(row), row, 0);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
	}

	@Test
	public void deletingTheOnlyQueuedSongClosesThePlayer() throws Exception {
		Device.start(true);
		Screens.settle();
		File outside = outsideFile();
		PlayerActivity player = (PlayerActivity) Device.view(outside);
		assertEquals(1, service().getQueue().size());

		menu(player, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to 50 settles for the background delete to remove the file.
		for (int i = 0; i < 50 && outside.exists(); i++) Screens.settle();

		assertFalse(outside.exists());
		assertTrue(player.isFinishing());
		assertEquals(0, service().getQueue().size());
	}

	@Test
	public void aViewIntentWithoutAFileClosesThePlayer() throws Exception {
		Device.start(true);
		Screens.settle();
		Application app = RuntimeEnvironment.getApplication();
		// An ACTION_VIEW intent with no data starts the player, as peekNextStartedActivity
		// confirms without consuming it.
		app.startActivity(new Intent(Intent.ACTION_VIEW).setClass(app, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertEquals(PlayerActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());

		// The player has nothing to play and closes, which leaves the main screen on top.
		assertTrue(Device.top() instanceof MainActivity);
	}

	@Test
	public void swipingUpTheMiniPlayerOpensThePlayer() throws Exception {
		// Plays Noon from the Songs tab but stays on the main screen, where the mini player is
		// shown.
		Activity main = playFromSongs("Noon", true);
		View mini = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.player).getView();

		long t = SystemClock.uptimeMillis();
		float x = mini.getWidth() / 2f;
		// A drag from y 400 to y 150 over 50 ms, 250 px upward in three steps, along the mini
		// player's vertical centre line.
		MotionEvent[] events = {
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0),
				MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 300, 0),
				MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, 200, 0),
				MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 150, 0)};
		for (MotionEvent e : events) {
			mini.dispatchTouchEvent(e);
			e.recycle();
		}
		Screens.settle();

		Activity player = Device.top();
		assertTrue(player instanceof PlayerActivity);
		Screens.settle();
		// The player that opens shows the song that was playing, Noon.
		assertEquals("Noon", text(player, R.id.text1));
	}
}
