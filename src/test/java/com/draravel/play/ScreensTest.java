/*
 * Robolectric tests that drive the app the way a user does and then check the result outside the
 * screens: the playback service's queue and its position, the playlists and songs in the media
 * library, files on external storage, toasts, and the rows each screen shows. The private helpers
 * wrap the Screens helpers and add clock advances on the main looper. Every step that taps or
 * picks something ends with a settle, so background work and frames run before the next view
 * lookup. The helpers hand back Device.top(), so a test continues on whatever screen a tap opened.
 */
package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AddToPlaylistDialog;
import unnamed.DeleteConfirmDialog;
import unnamed.FavoritesDao;
import unnamed.MediaLibrary;
import unnamed.NamePlaylistDialog;
import unnamed.PlaybackState;
import unnamed.R;

/** The detail screens, the playlists and the queue screen, reached from the app's start as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

	/** Starts the app and opens the main screen's tab of the given title. */
	private static Activity tab(String title) throws Exception {
		// The app is started and settled before the lookup, because the tab bar is searched on the
		// activity Device.top() returns.
		Device.start(true);
		Screens.settle();
		return tab(Device.top(), title);
	}

	/** Opens the main screen's tab of the given title. */
	private static Activity tab(Activity main, String title) throws Exception {
		// Screens.tab selects each tab whose index string or title (case ignored) matches. The
		// pager is then moved to the selected position without animation, so page() sees the new
		// page without waiting for a scroll to run.
		Screens.tab(main, title);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition(), false);
		Screens.settle();
		return main;
	}

	/** The shown page of the main screen's pager. */
	private static View page(Activity main) {
		// FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
		// so item 2 is found under the tag ending ":2". That page must already exist, which the
		// settle in tab() provides.
		ViewPager pager = main.findViewById(R.id.pager);
		String tag = "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem();
		return ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Taps the row of the given text and returns the screen then on top. */
	private static Activity tap(View root, String text) throws Exception {
		// Screens.find climbs from the matched text to its clickable parent, so the title text
		// taps the whole row. performClick is called directly, which skips Screens.click's enabled
		// check and its AdapterView item click.
		Screens.find(root, text).performClick();
		return settle();
	}

	/** Lets the screen settle, frames included, and returns the screen on top. */
	private static Activity settle() throws Exception {
		// idleFor moves the main looper's clock 100 ms ahead, so messages posted with a delay up
		// to then, such as the next frames, run. The second Screens.settle lets the work those
		// messages start finish before the top screen is read.
		Screens.settle();
		Device.top();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Screens.settle();
		return Device.top();
	}

	/** Opens the drawer entry of the given id, as a tap on it does. */
	private static Activity drawer(Activity a, int id) throws Exception {
		NavigationView nav = a.findViewById(R.id.navigation_view);
		// performIdentifierAction runs the navigation item's selection as a tap would, without
		// opening the drawer. The 400 ms clock advance lets delayed work posted by the selection
		// run, and a new screen it starts is the one returned.
		nav.getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Screens.settle();
		return Device.top();
	}

	/** Opens the "more" menu of the row of the given text and picks the item of the given title. */
	private static void rowMenu(View root, String row, String item) throws Exception {
		// The row is found first, and "button" is searched only inside it, so another row's "more"
		// button is never hit. Its click shows a PopupMenu, which popup() then reads.
		View r = Screens.find(root, row);
		Screens.find(r, "button").performClick();
		popup(item);
	}

	/** Picks the item of the given title in the popup menu that is shown. */
	private static void popup(String title) throws Exception {
		// Robolectric records the most recently shown popup. Only its top-level items are
		// compared, by exact title with case counting. The listener is called directly with the
		// item, as a tap on that item would do.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (title.contentEquals(item.getTitle())) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				Screens.settle();
				return;
			}
		}
		throw new AssertionError("no popup item " + title);
	}

	/**
	 * Returns the text of every visible TextView with the id, in depth-first tree order. In the
	 * folder tree this gives [.., Ana Lima, Bruno Reis].
	 */
	private static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<>();
		collect(root, id, out);
		return out;
	}

	private static void collect(View v, int id, List<String> out) {
		// An INVISIBLE or GONE view is skipped together with all of its children. A view that is
		// visible but scrolled out of sight is still counted.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
		}
	}

	private static List<String> queue() {
		// Gives the titles in the service's queue order, so tests can compare the order itself and
		// not just the contents.
		return Screens.titles(Device.service.get().getQueue());
	}

	private static View root(Activity a) {
		// The decor view covers the whole window, toolbar and header included, so Screens.find can
		// reach views outside the list.
		return a.getWindow().getDecorView();
	}

	/** Picks a toolbar or overflow menu item of the screen, as a tap on it does. */
	private static Activity menu(Activity a, int id) throws Exception {
		// The toolbar fills its menu on the next frame, so the clock is advanced before the menu
		// is read. The returned top screen is a new activity if the item opened one, for example
		// ArtistActivity for menu_artist.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(id, 0);
		return settle();
	}

	/** Picks an item of the sort submenu, which the screen fills when it opens. */
	private static Activity sort(Activity a, int id) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		// Performing menu_sort makes the screen fill the submenu. Only after that does the submenu
		// hold the item id.
		menu.performIdentifierAction(R.id.menu_sort, 0);
		menu.findItem(R.id.menu_sort).getSubMenu().performIdentifierAction(id, 0);
		return settle();
	}

	/** The titles of the song rows shown in the screen's list. */
	private static List<String> rows(Activity a) {
		List<String> titles = new ArrayList<>();
		// Only rows the RecyclerView has laid out are its children, which is why tall() runs first
		// on the longer screens. A row is skipped when it has an info view, has no shown text1, or
		// holds a CardGridView. The titles come back in the list's child order.
		RecyclerView list = a.findViewById(R.id.recycler_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			View title = list.getChildAt(i).findViewById(R.id.text1);
			if (list.getChildAt(i).findViewById(R.id.info) == null && title != null && title.isShown()
					&& Screens.first(list.getChildAt(i), unnamed.CardGridView.class) == null) {
				titles.add(((TextView) title).getText().toString());
			}
		}
		return titles;
	}

	/** Lets the screen's list lay out every row, as a tall screen shows them. */
	private static void tall(Activity a) throws Exception {
		// The screen is 640dp tall at xhdpi, that is 1280 px. A 20000 px layout attaches the rows
		// that a real screen would leave out. Any later layout pass restores the real size, so
		// tall() is called again right before each rows() call, as after the sort.
		RecyclerView list = a.findViewById(R.id.recycler_view);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
	}

	/** The titles of the rows marked as the playing song. */
	private static List<String> marked(Activity a) {
		List<String> titles = new ArrayList<>();
		RecyclerView list = a.findViewById(R.id.recycler_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Robolectric's drawable shadow records the resource a background was created from. A
			// row counts as playing only when its ripple background came from R.drawable.selected.
			View ripple = list.getChildAt(i).findViewById(R.id.ripple);
			if (ripple != null && ripple.getBackground() != null
					&& shadowOf(ripple.getBackground()).getCreatedFromResId() == R.drawable.selected) {
				titles.add(((TextView) ripple.findViewById(R.id.text1)).getText().toString());
			}
		}
		return titles;
	}

	/** Drags the row of the first title by its handle onto the row of the second, as a finger does. */
	private static void drag(Activity a, String from, String to) throws Exception {
		// The short advance lets pending layout run, so the positions read below are current.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		RecyclerView list = a.findViewById(R.id.recycler_view);
		// Screens.find may stop at a clickable view inside a row, so both views are walked up to
		// the list's direct children.
		View row = Screens.find(list, from);
		while (row.getParent() != list) row = (View) row.getParent();
		View target = Screens.find(list, to);
		while (target.getParent() != list) target = (View) target.getParent();
		int[] origin = new int[2];
		int[] at = new int[2];
		// Both locations are in window coordinates, and subtracting them puts the handle's centre
		// in list coordinates. For example, a list at window y 200 and a 48 px anchor at y 560
		// give y = 360 + 24 = 384.
		list.getLocationInWindow(origin);
		View anchor = row.findViewById(R.id.anchor);
		anchor.getLocationInWindow(at);
		float x = at[0] - origin[0] + anchor.getWidth() / 2f;
		float y = at[1] - origin[1] + anchor.getHeight() / 2f;
		// The drop point is 80% down a target below the row or 20% down a target above it. For a
		// 100 px target at top 400 reached moving down, toY is 480, past that row's middle.
		float toY = target.getTop() + target.getHeight() * (target.getTop() > row.getTop() ? 0.8f : 0.2f);
		long down = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// small steps, so that the finger is still on the handle when it passes the touch slop
		float step = Math.signum(toY - y) * 11;
		// (no looper idling while the finger is down: the drag's scrolling runs a frame loop)
		for (; Math.abs(toY - y) > Math.abs(step); y += step) {
			// From y 384 toward 480 with steps of 11, the moves go to 395, 406 and on up to 472.
			// That is eight moves, after which only 8 px remain and the loop ends.
			list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, y + step, 0));
			// The list is measured and laid out after each move, so moves the drag makes in the
			// adapter show up at once without idling the looper.
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		}
		// The finger is lifted at the exact drop point. The 500 ms advance that follows lets the
		// drop's animations and any work it posts run.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
	}

	/** Goes back from the screen on top to the one below it. */
	private static Activity back(Activity top) throws Exception {
		// onBackPressed is called on the activity directly, not sent through the window as a key.
		// The screen below it is returned, for example the main screen after the playlists screen.
		top.onBackPressed();
		return settle();
	}

	/** The title of the song the service plays. */
	private static String playing() {
		// The song is found by the service's queue index, so it shows which entry plays even when
		// the queue holds duplicates.
		return Device.service.get().getQueue().get(Device.service.get().getQueueIndex()).title;
	}

	/**
	 * Walks from the Albums tab into an album. Its header shows the artist in text2, and rows()
	 * lists only the songs.
	 */
	@Test
	public void albumScreenListsItsTracksPlaysShuffledAndGoesToTheArtist() throws Exception {
		Activity album = tap(page(tab("Albums")), "Sea Songs");
		assertEquals(AlbumActivity.class, album.getClass());
		assertEquals("Sea Songs", ((TextView) album.findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals("Ana Lima", ((TextView) album.findViewById(R.id.text2)).getText().toString());
		assertEquals(Arrays.asList("Harbor", "Tide"), rows(album));

		// The queue is checked with containsAll and not by order, because the fab plays the songs
		// shuffled.
		album.findViewById(R.id.fab).performClick();
		settle();
		assertEquals(2, queue().size());
		assertTrue(queue().containsAll(Arrays.asList("Harbor", "Tide")));
		assertTrue(PlaybackState.isPlayingOrBuffering(Device.service.get().getState()));

		Activity artist = menu(album, R.id.menu_artist);
		assertEquals(ArtistActivity.class, artist.getClass());
		assertEquals("Ana Lima", ((TextView) artist.findViewById(R.id.toolbar_title)).getText().toString());
	}

	/**
	 * The artist screen also shows album cards. rows() leaves them out, so only its three songs
	 * are compared, first in their default order and then in alphabetical order.
	 */
	@Test
	public void artistScreenShowsItsAlbumsAndSongsAndOpensAnAlbum() throws Exception {
		Activity artist = tap(page(tab("Artists")), "Ana Lima");
		assertEquals(ArtistActivity.class, artist.getClass());
		tall(artist);
		assertEquals(Arrays.asList("Dawn", "Noon", "Harbor"), rows(artist));
		sort(artist, R.id.sort_alpha);
		tall(artist);
		assertEquals(Arrays.asList("Dawn", "Harbor", "Noon"), rows(artist));

		artist.findViewById(R.id.fab).performClick();
		settle();
		assertEquals(3, queue().size());
		assertTrue(queue().containsAll(Arrays.asList("Dawn", "Harbor", "Noon")));

		// The album card is searched in the whole window, and the tap on it opens that album's
		// screen.
		Activity album = tap(root(artist), "Morning Light");
		assertEquals(AlbumActivity.class, album.getClass());
		assertEquals(Arrays.asList("Dawn", "Noon"), rows(album));
	}

	@Test
	public void genreScreenShowsItsAlbumsAndSongs() throws Exception {
		Activity genre = tap(page(tab("Genres")), "Pop");
		assertEquals(GenreActivity.class, genre.getClass());
		tall(genre);
		assertEquals(Arrays.asList("Dawn", "Harbor", "Noon", "Tide"), rows(genre));
		// Screens.find throws AssertionError when no view has the text, so this line checks that
		// the album card is shown.
		Screens.find(root(genre), "Sea Songs");

		genre.findViewById(R.id.fab).performClick();
		settle();
		assertEquals(4, queue().size());
	}

	@Test
	public void folderScreenFromTheFlatListShowsTheFolderSongs() throws Exception {
		// With no folder preference set, the Folders tab lists folders flat, and a tap opens a
		// FolderActivity.
		Activity folder = tap(page(tab("Folders")), "Bruno Reis");
		assertEquals(FolderActivity.class, folder.getClass());
		assertEquals(Arrays.asList("Blue Night", "Late Train"), rows(folder));

		folder.findViewById(R.id.fab).performClick();
		settle();
		assertEquals(2, queue().size());
		assertTrue(queue().containsAll(Arrays.asList("Blue Night", "Late Train")));
	}

	@Test
	public void folderTreeGoesDownIntoAFolderAndUpAgain() throws Exception {
		// The preference is committed before tab() starts the app, so the Folders page is built
		// reading it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("folderShow", 1).commit();
		Activity main = tab("Folders");
		// The shown path is compared with the canonical path, that is the one with any symlinks
		// resolved.
		File music = new File(Environment.getExternalStorageDirectory(), "Music").getCanonicalFile();
		tap(page(main), "Music");
		assertEquals(music.getPath(), ((TextView) page(main).findViewById(R.id.path)).getText().toString());
		tap(page(main), "Bruno Reis");
		assertEquals(Arrays.asList("..", "Blue Night", "Late Train"), texts(page(main), R.id.text1));
		// Going up with ".." keeps MainActivity on top, because the tree is walked inside the page
		// and not through new screens.
		assertEquals(MainActivity.class, tap(page(main), "..").getClass());
		assertEquals(Arrays.asList("..", "Ana Lima", "Bruno Reis"), texts(page(main), R.id.text1));
	}

	/**
	 * Tapping Harbor in the Songs tab plays it and fills the queue with all six songs in list
	 * order: Blue Night, Dawn, Harbor, Late Train, Noon, Tide.
	 */
	@Test
	public void queueScreenMarksThePlayingSongTapPlaysAnotherAndDragReorders() throws Exception {
		Activity main = tab("Songs");
		tap(page(main), "Harbor");
		assertEquals("Harbor", playing());
		Activity queue = drawer(main, R.id.queue);
		assertEquals(QueueActivity.class, queue.getClass());
		assertEquals(queue(), rows(queue));
		assertEquals(Arrays.asList("Harbor"), marked(queue));

		tap(root(queue), "Noon");
		assertEquals("Noon", playing());
		Device.service.get().pause(); // the samples are short: the song stays the playing one

		// Blue Night moves from index 0 to index 3. Noon sits after both of those positions, so it
		// keeps index 4 and stays the playing song.
		drag(queue, "Blue Night", "Late Train");
		assertEquals(Arrays.asList("Dawn", "Harbor", "Late Train", "Blue Night", "Noon", "Tide"), queue());
		assertEquals(queue(), rows(queue));
		assertEquals("Noon", playing());
	}

	@Test
	public void queueScreenRemovesClearsAndSavesAsPlaylist() throws Exception {
		Activity main = tab("Songs");
		tap(page(main), "Harbor");
		Device.service.get().pause(); // the samples are short: the song stays the playing one
		Activity queue = drawer(main, R.id.queue);

		// Noon comes after Harbor in the queue, so removing it leaves Harbor playing at the same
		// index.
		rowMenu(root(queue), "Noon", "Remove from queue");
		assertEquals(Arrays.asList("Blue Night", "Dawn", "Harbor", "Late Train", "Tide"), queue());
		assertEquals("Harbor", playing());
		assertEquals(queue(), rows(queue));

		menu(queue, R.id.menu_save_as_playlist);
		NamePlaylistDialog name = (NamePlaylistDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edit_text)).setText("Road");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The library starts with no playlists, so the saved one is the first and only one.
		Playlist road = MediaLibrary.queryPlaylists(queue.getContentResolver()).get(0);
		assertEquals("Road", road.name);
		assertEquals(5, MediaLibrary.querySongsByPlaylist(queue.getContentResolver(), road).size());
		assertEquals("5 songs added to Road", ShadowToast.getTextOfLatestToast());

		// Clearing the queue keeps the playing song, as the assertions show.
		menu(queue, R.id.menu_clear_queue);
		assertEquals(Arrays.asList("Harbor"), queue());
		assertEquals(Arrays.asList("Harbor"), rows(queue));
	}

	@Test
	public void playlistsScreenShowsFivePages() throws Exception {
		Activity playlists = drawer(tab("Songs"), R.id.playlist);
		assertEquals(PlaylistsActivity.class, playlists.getClass());
		TabLayout tabs = playlists.findViewById(R.id.tabs);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
		assertEquals(Arrays.asList("Playlists", "Favorites", "Most played", "Recently played", "Newly added"), titles);
	}

	/**
	 * Row 0 of the add-to-playlist dialog starts a new playlist and opens the name dialog. Text
	 * that is only a space leaves the OK button disabled, and a real name enables it.
	 */
	@Test
	public void songAddedToANewPlaylistThatIsThenRenamedAndDeleted() throws Exception {
		Activity main = tab("Songs");
		rowMenu(page(main), "Harbor", "Add to playlist");
		AddToPlaylistDialog add = (AddToPlaylistDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) Screens.first(add.getWindow().getDecorView(), ListView.class);
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		NamePlaylistDialog name = (NamePlaylistDialog) ShadowDialog.getLatestDialog();
		EditText edit = name.findViewById(R.id.edit_text);
		edit.setText(" ");
		assertFalse(name.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		edit.setText("Mix");
		assertTrue(name.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("1 song added to Mix", ShadowToast.getTextOfLatestToast());

		Activity playlists = drawer(main, R.id.playlist);
		View page = page(playlists);
		rowMenu(page, "Mix", "Rename");
		name = (NamePlaylistDialog) ShadowDialog.getLatestDialog();
		// In the rename dialog the OK button is disabled before any edit is made.
		assertFalse(name.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) name.findViewById(R.id.edit_text)).setText("Evening");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Evening", MediaLibrary.queryPlaylists(main.getContentResolver()).get(0).name);
		// Screens.find serves as the assertion that the list shows the new name.
		Screens.find(page(playlists), "Evening");

		rowMenu(page(playlists), "Evening", "Delete");
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(MediaLibrary.queryPlaylists(main.getContentResolver()).isEmpty());
	}

	@Test
	public void albumItemMenuPlaysQueuesAndDeletesAfterConfirming() throws Exception {
		Activity main = tab("Albums");
		// Play from the album's menu queues the songs in album order and starts with the first,
		// unlike the shuffled fab.
		rowMenu(page(main), "Sea Songs", "Play");
		assertEquals(Arrays.asList("Harbor", "Tide"), queue());
		assertEquals("Harbor", playing());

		rowMenu(page(main), "Night Walk", "Add to queue");
		assertEquals(Arrays.asList("Harbor", "Tide", "Blue Night", "Late Train"), queue());
		assertEquals("2 songs added to the queue", ShadowToast.getTextOfLatestToast());

		rowMenu(page(main), "Night Walk", "Delete");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof DeleteConfirmDialog);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		// Deleting removes the files themselves. Four of the six songs remain, and the queue drops
		// the two deleted ones.
		assertFalse(new File(music, "Bruno Reis/01 Blue Night.mp3").exists());
		assertEquals(4, MediaLibrary.querySongs(main, true).size());
		assertEquals(Arrays.asList("Harbor", "Tide"), queue());
		assertEquals(Arrays.asList("Morning Light", "Sea Songs"), texts(page(main), R.id.text1));
	}

	@Test
	public void folderItemMenuExcludesTheFolder() throws Exception {
		Activity main = tab("Folders");
		// Exclude hides the folder from the tab and its two songs from querySongs, which leaves
		// four.
		rowMenu(page(main), "Bruno Reis", "Exclude");
		assertEquals(Arrays.asList("Ana Lima"), texts(page(main), R.id.text1));
		assertEquals(4, MediaLibrary.querySongs(main, true).size());
	}

	@Test
	public void songMenuPlaysNextQueuesAndOpensTheAlbumArtistAndTagEditor() throws Exception {
		Activity main = tab("Songs");
		tap(page(main), "Blue Night");
		Device.service.get().pause(); // the samples are short: the song stays the playing one
		// Play next inserts Tide right after the playing Blue Night and keeps its old entry, so
		// the queue grows to seven entries with Tide in it twice.
		rowMenu(page(main), "Tide", "Play next");
		assertEquals(Arrays.asList("Blue Night", "Tide", "Dawn", "Harbor", "Late Train", "Noon", "Tide"), queue());
		rowMenu(page(main), "Dawn", "Add to queue");
		assertEquals("Dawn", queue().get(queue().size() - 1));
		assertEquals("1 song added to the queue", ShadowToast.getTextOfLatestToast());

		// rowMenu returns nothing, so the screen the pick opened is read from Device.top().
		rowMenu(page(main), "Tide", "Album");
		Activity album = Device.top();
		assertEquals(AlbumActivity.class, album.getClass());
		assertEquals("Sea Songs", ((TextView) album.findViewById(R.id.toolbar_title)).getText().toString());

		rowMenu(root(album), "Tide", "Artist");
		Activity artist = Device.top();
		assertEquals(ArtistActivity.class, artist.getClass());
		// Tide's artist is Guest Voice even though its album screen is reached from Ana Lima.
		assertEquals("Guest Voice", ((TextView) artist.findViewById(R.id.toolbar_title)).getText().toString());

		rowMenu(root(artist), "Tide", "Edit tags");
		assertEquals(TagSongActivity.class, Device.top().getClass());
	}

	@Test
	public void songMenuDeletesTheSongAfterConfirming() throws Exception {
		Activity album = tap(page(tab("Albums")), "Sea Songs");
		rowMenu(root(album), "Tide", "Delete");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof DeleteConfirmDialog);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(new File(new File(Environment.getExternalStorageDirectory(), "Music"), "Ana Lima/02 Tide.mp3").exists());
		assertEquals(Arrays.asList("Harbor"), rows(album));
	}

	@Test
	public void playlistScreenShowsTheSongsInOrderDragReordersRemovesAndShuffles() throws Exception {
		Activity main = tab("Songs");
		// querySongs lists Blue Night, Dawn, Harbor, Late Train, Noon, Tide. Indexes 4, 0 and 2
		// therefore give a playlist ordered Noon, Blue Night, Harbor.
		List<Song> songs = MediaLibrary.querySongs(main, true);
		long id = MediaLibrary.createPlaylist(main.getContentResolver(), "Trip");
		MediaLibrary.insertSongsToPlaylist(main.getContentResolver(), Arrays.asList(songs.get(4), songs.get(0), songs.get(2)), id);
		Activity playlists = drawer(main, R.id.playlist);
		Activity playlist = tap(page(playlists), "Trip");
		assertEquals(PlaylistActivity.class, playlist.getClass());
		assertEquals(Arrays.asList("Noon", "Blue Night", "Harbor"), rows(playlist));

		// Harbor is dragged upward onto the top row, so the drop point is 20% down Noon. The new
		// order is checked both on screen and in the stored playlist.
		drag(playlist, "Harbor", "Noon");
		assertEquals(Arrays.asList("Harbor", "Noon", "Blue Night"), rows(playlist));
		Playlist trip = MediaLibrary.queryPlaylists(main.getContentResolver()).get(0);
		assertEquals(Arrays.asList("Harbor", "Noon", "Blue Night"), Screens.titles(MediaLibrary.querySongsByPlaylist(main.getContentResolver(), trip)));

		rowMenu(root(playlist), "Blue Night", "Remove from playlist");
		assertEquals(Arrays.asList("Harbor", "Noon"), rows(playlist));
		assertEquals(Arrays.asList("Harbor", "Noon"), Screens.titles(MediaLibrary.querySongsByPlaylist(main.getContentResolver(), trip)));

		// The queue is compared with containsAll because the fab's order is not fixed.
		playlist.findViewById(R.id.fab).performClick();
		settle();
		assertEquals(2, queue().size());
		assertTrue(queue().containsAll(Arrays.asList("Noon", "Harbor")));
	}

	@Test
	public void playlistsTabShowsSmartPlaylistsFavoritesRemoveASongHistoryAndNewSongsShowAndAPlaylistIsRenamedAndDeleted() throws Exception {
		// The "tabs" preference is committed before the app starts, so the main screen reads it
		// when it is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("tabs", "0:y;1:y;2:y;3:y;4:y;5:y").commit();
		Activity main = tab("Songs");
		List<Song> songs = MediaLibrary.querySongs(main, true);
		// Indexes 1 and 3 are Dawn and Late Train in querySongs order, and they are the rows
		// Favorites shows.
		FavoritesDao.addFavorite(((MusicActivity) main).getDatabaseHelper(), songs.get(1).path);
		FavoritesDao.addFavorite(((MusicActivity) main).getDatabaseHelper(), songs.get(3).path);
		MediaLibrary.createPlaylist(main.getContentResolver(), "Trip");
		tab(main, "Playlists");
		List<String> shown = texts(page(main), R.id.text1);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Favorites", "Recently played", "Most played", "Newly added", "Trip")));

		Activity favorites = tap(page(main), "Favorites");
		assertEquals(SmartPlaylistActivity.class, favorites.getClass());
		assertEquals(Arrays.asList("Dawn", "Late Train"), rows(favorites));
		// Removing a song from Favorites also clears its favorite mark in the database.
		rowMenu(root(favorites), "Dawn", "Remove from playlist");
		assertEquals(Arrays.asList("Late Train"), rows(favorites));
		assertFalse(FavoritesDao.isFavorite(((MusicActivity) main).getDatabaseHelper(), songs.get(1).path));

		back(favorites);
		tab(main, "Songs");
		tap(page(main), "Blue Night");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // played to its end
		Device.service.get().pause();
		tab(main, "Playlists");
		Activity recent = tap(page(main), "Recently played");
		assertEquals(Arrays.asList("Blue Night"), rows(recent));
		back(recent);
		Activity added = tap(page(main), "Newly added");
		tall(added);
		// Newly added lists every one of the six songs. tall() is needed for them all to be laid
		// out.
		assertEquals(6, rows(added).size());

		back(added);
		rowMenu(page(main), "Trip", "Rename");
		NamePlaylistDialog name = (NamePlaylistDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edit_text)).setText("Road");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(texts(page(main), R.id.text1).contains("Road"));
		rowMenu(page(main), "Road", "Delete");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		Screens.find(confirm.getWindow().getDecorView(), "Delete the playlist Road?");
		// The negative button cancels, so the playlist count is still one until the second Delete
		// is confirmed.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(1, MediaLibrary.queryPlaylists(main.getContentResolver()).size());
		rowMenu(page(main), "Road", "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(MediaLibrary.queryPlaylists(main.getContentResolver()).isEmpty());
		assertFalse(texts(page(main), R.id.text1).contains("Road"));
	}

	@Test
	public void artistGenreFolderAndPlaylistItemMenusPlayQueueAddAndDelete() throws Exception {
		// An artist's Play queues the artist's songs in the order its screen lists them.
		Activity main = tab("Artists");
		rowMenu(page(main), "Ana Lima", "Play");
		assertEquals(Arrays.asList("Dawn", "Noon", "Harbor"), queue());
		Device.service.get().pause(); // the samples are short: the song stays the playing one

		tab(main, "Genres");
		rowMenu(page(main), "Jazz", "Add to queue");
		assertEquals(Arrays.asList("Dawn", "Noon", "Harbor", "Blue Night", "Late Train"), queue());
		assertEquals("2 songs added to the queue", ShadowToast.getTextOfLatestToast());

		tab(main, "Folders");
		rowMenu(page(main), "Bruno Reis", "Add to playlist");
		AddToPlaylistDialog add = (AddToPlaylistDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) Screens.first(add.getWindow().getDecorView(), ListView.class);
		// Row 0 opens the name dialog, which starts with the folder's name as the playlist name.
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		NamePlaylistDialog name = (NamePlaylistDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bruno Reis", ((EditText) name.findViewById(R.id.edit_text)).getText().toString());
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("2 songs added to Bruno Reis", ShadowToast.getTextOfLatestToast());

		tab(main, "Artists");
		rowMenu(page(main), "Guest Voice", "Add to playlist");
		add = (AddToPlaylistDialog) ShadowDialog.getLatestDialog();
		list = (ListView) Screens.first(add.getWindow().getDecorView(), ListView.class);
		// Once a playlist exists, row 1 adds to it directly, with no name dialog.
		list.performItemClick(list.getChildAt(1), 1, 0);
		settle();
		assertEquals("1 song added to Bruno Reis", ShadowToast.getTextOfLatestToast());

		Activity playlists = drawer(main, R.id.playlist);
		// Playing a playlist replaces the queue with the playlist's three songs.
		rowMenu(page(playlists), "Bruno Reis", "Play");
		assertEquals(Arrays.asList("Blue Night", "Late Train", "Tide"), queue());
		Device.service.get().pause();

		main = back(playlists);
		tab(main, "Artists");
		// Deleting Guest Voice deletes its one song, Tide, which leaves the queue and the library,
		// so five songs remain.
		rowMenu(page(main), "Guest Voice", "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Arrays.asList("Blue Night", "Late Train"), queue());
		assertFalse(texts(page(main), R.id.text1).contains("Guest Voice"));
		assertEquals(5, MediaLibrary.querySongs(main, true).size());
	}

	/**
	 * Playing Sea Songs queues Harbor and Tide. Removing the playing Harbor stops playback, and
	 * removing Tide empties the queue, which shows the empty view.
	 */
	@Test
	public void removingThePlayingSongFromTheQueueStopsItAndAnEmptyQueueSaysSo() throws Exception {
		Activity main = tab("Albums");
		rowMenu(page(main), "Sea Songs", "Play");
		Activity queue = drawer(main, R.id.queue);
		rowMenu(root(queue), "Harbor", "Remove from queue");
		assertEquals(Arrays.asList("Tide"), queue());
		assertFalse(PlaybackState.isPlayingOrBuffering(Device.service.get().getState()));
		rowMenu(root(queue), "Tide", "Remove from queue");
		assertTrue(queue().isEmpty());
		assertTrue(queue.findViewById(R.id.empty_view).isShown());
	}
}
