/*
 * Drives MainActivity under Robolectric on a fixed 360×640 dp screen. Each test starts the app
 * through Device.start, with or without the storage grant, then acts only through clicks, menu
 * picks and view lookups from Screens. After every action it calls settle, so that posted and
 * delayed work has run before views, started activities, the music service's queue or the latest
 * toast are read. Page indices 0 to 4 stand for the tabs in the order the first test checks:
 * Albums, Artists, Folders, Genres and Songs. Song assertions share one fixed six-title list in
 * title order.
 */
package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.play.fragment.PlaybackFragment;
import com.draravel.play.fragment.SettingsFragment;
import com.draravel.play.music.MusicService;
import com.draravel.play.view.AlbumsView;
import com.draravel.play.view.ArtistsView;
import com.draravel.play.view.SearchResultView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PlaybackState;
import unnamed.R;

/** The main screen's jobs, from the start as a device starts the app (Device.start). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

	/**
	 * The Songs tab lists these titles in this order, and a queue started from that tab is
	 * compared with them; the shuffled queue is compared after sorting a copy.
	 */
	private static final List<String> TITLES = Arrays.asList("Blue Night", "Dawn", "Harbor", "Late Train", "Noon", "Tide");

	@Test
	public void libraryHomeShowsEachTabOfTheMusicFolder() throws Exception {
		MainActivity main = start(true);
		TabLayout tabs = main.findViewById(R.id.tabs);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			names.add(String.valueOf(tabs.getTabAt(i).getText()));
		}
		assertEquals(Arrays.asList("Albums", "Artists", "Folders", "Genres", "Songs"), names);
		// With storage granted, no snackbar exists anywhere in the window, unlike the denial test
		// below.
		assertNull(Screens.first(main.getWindow().getDecorView(), Snackbar.SnackbarLayout.class));

		assertEquals(Arrays.asList("Morning Light", "Night Walk", "Sea Songs"), texts(page(main, 0), R.id.text1));
		assertEquals(Arrays.asList("Ana Lima", "Bruno Reis", "Guest Voice"), texts(page(main, 1), R.id.text1));
		assertEquals(Arrays.asList("Ana Lima", "Bruno Reis"), texts(page(main, 2), R.id.text1));
		assertEquals(Arrays.asList("Jazz", "Pop"), texts(page(main, 3), R.id.text1));
		assertEquals(TITLES, texts(page(main, 4), R.id.text1));
		// albums and artists in cards of a grid, the others in rows of a list
		assertTrue(row(page(main, 0), 0) instanceof android.support.v7.widget.CardView);
		assertFalse(row(page(main, 4), 0) instanceof android.support.v7.widget.CardView);

		// the shuffle button belongs to the song and folder tabs alone
		assertFalse(main.findViewById(R.id.fab).isShown());
		tab(main, "Songs");
		assertTrue(main.findViewById(R.id.fab).isShown());

		// a song row's texts stand out from what is drawn behind them
		TextView title = row(page(main, 4), 0).findViewById(R.id.text1);
		// OR-ing with Color.BLACK forces the alpha byte to 0xFF so only the RGB parts are
		// compared; text 0x80FFFFFF on a 0xFFFFFFFF background both become 0xFFFFFFFF and the
		// assertion fails.
		assertNotEquals(Color.BLACK | title.getCurrentTextColor(), Color.BLACK | behind(title));
	}

	@Test
	public void storageDenialShowsTheSnackbarAndItsActionOpensTheAppSettings() throws Exception {
		// Starting without the grant is what sends the main screen down the snackbar path.
		MainActivity main = start(false);
		View snackbar = Screens.find(main.getWindow().getDecorView(), "snackbar_text");
		assertEquals("Permission required", ((TextView) snackbar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
		// The snackbar's action is found by its shown text "Edit".
		Screens.find(main.getWindow().getDecorView(), "Edit").performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The data URI names this package, so the details screen opened is this app's own.
		assertEquals("package:" + main.getPackageName(), settings.getDataString());
	}

	@Test
	public void drawerShowsThePlayingSongAndOpensEachScreen() throws Exception {
		MainActivity main = start(true);
		NavigationView nav = main.findViewById(R.id.navigation_view);
		View header = nav.getHeaderView(0);
		assertEquals("Sample Media Works", text(header, R.id.album));
		// the avatar's view takes an image from a layout, and one with no size of its own
		com.draravel.play.view.CircleImageView avatar = new com.draravel.play.view.CircleImageView(main,
				org.robolectric.Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/img_avatar").build());
		// The private bitmap field is read by reflection to show the view built one from the
		// drawable, although it was never measured or laid out.
		assertNotNull(org.robolectric.util.ReflectionHelpers.getField(avatar, "bitmap"));
		((ImageView) header.findViewById(R.id.avatar)).setImageDrawable(new android.graphics.drawable.ColorDrawable(0xFF795548));

		tab(main, "Songs");
		// Only after a song is tapped and the screen settles does the header show that song's
		// artist and album.
		Screens.find(page(main, 4), "Tide").performClick();
		settle();
		assertEquals("Guest Voice", text(header, R.id.artist));
		assertEquals("Sea Songs", text(header, R.id.album));

		// The first ImageButton inside the toolbar is the navigation button that opens the drawer.
		Screens.first(main.findViewById(R.id.toolbar), android.widget.ImageButton.class).performClick();
		settle();
		// Without running these frames the drawer's opening animation would not finish, and
		// isDrawerOpen would not yet report true.
		frames(main);
		assertTrue(((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(nav));

		drawer(main, R.id.album);
		// The album entry switches the pager to page 0 in place rather than starting another
		// screen.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		for (int id : new int[]{R.id.queue, R.id.playlist, R.id.equalizer, R.id.settings}) {
			drawer(main, id);
			// Each remaining entry starts a new activity, which must be on top right after the
			// pick.
			Activity screen = Device.top();
			if (id == R.id.settings) {
				assertTrue(screen instanceof SettingsActivity);
				SettingsFragment prefs = (SettingsFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
				assertNotNull(prefs.findPreference("showArtwork"));
			} else {
				assertEquals(id == R.id.queue ? QueueActivity.class : id == R.id.playlist ? PlaylistsActivity.class : EQActivity.class, screen.getClass());
			}
			// Finishing the opened screen must bring the main screen back on top before the next
			// entry is picked.
			screen.finish();
			assertEquals(main, Device.top());
		}
	}

	@Test
	public void sortAndViewOptionsReloadEachListInTheChosenOrder() throws Exception {
		MainActivity main = start(true);
		tab(main, "Songs");
		options(main, R.id.menu_sort, R.id.sort_artist);
		// Sorting by artist groups each artist's titles together, each group in title order, with
		// the single guest song last.
		assertEquals(Arrays.asList("Dawn", "Harbor", "Noon", "Blue Night", "Late Train", "Tide"), texts(page(main, 4), R.id.text1));

		tab(main, "Albums");
		options(main, R.id.menu_sort, R.id.sort_artist);
		assertEquals(Arrays.asList("Morning Light", "Sea Songs", "Night Walk"), texts(page(main, 0), R.id.text1));
		options(main, R.id.menu_view, R.id.show_list);
		// The list option replaces the album grid's cards with plain rows.
		assertFalse(row(page(main, 0), 0) instanceof android.support.v7.widget.CardView);

		tab(main, "Folders");
		// The sort entry stays hidden for the flat folder view and appears only once the hierarchy
		// view is chosen.
		assertFalse(menu(main).findItem(R.id.menu_sort).isVisible());
		options(main, R.id.menu_view, R.id.show_hierarchy);
		assertTrue(menu(main).findItem(R.id.menu_sort).isVisible());
	}

	@Test
	public void aTappedSongPlaysFromTheListAndTheMiniPlayerFollowsIt() throws Exception {
		MainActivity main = start(true);
		PlaybackFragment mini = (PlaybackFragment) main.getSupportFragmentManager().findFragmentById(R.id.player);
		// The mini player fragment is hidden until something plays.
		assertTrue(mini.isHidden());

		tab(main, "Songs");
		Screens.find(page(main, 4), "Harbor").performClick();
		settle();
		MusicService service = Device.service.get();
		// Tapping a row queues the whole list in its shown order and starts at the tapped row's
		// index.
		assertEquals(TITLES, Screens.titles(service.getQueue()));
		assertEquals("Harbor", service.getQueue().get(service.getQueueIndex()).title);
		assertTrue(PlaybackState.isPlayingOrBuffering(service.getState()));
		assertFalse(mini.isHidden());
		assertEquals("Harbor", text(mini.getView(), R.id.text1));

		// The asserts show button3 moving forward one song, button1 moving back one, and button2
		// pausing.
		click(mini.getView(), R.id.button3);
		assertEquals("Late Train", text(mini.getView(), R.id.text1));
		click(mini.getView(), R.id.button1);
		assertEquals("Harbor", text(mini.getView(), R.id.text1));
		click(mini.getView(), R.id.button2);
		assertFalse(PlaybackState.isPlayingOrBuffering(service.getState()));

		// The floating button shuffles all songs; a sorted copy of the queue equal to TITLES shows
		// each title is queued exactly once.
		main.findViewById(R.id.fab).performClick();
		settle();
		assertTrue(service.isActive());
		assertEquals(TITLES, sorted(Screens.titles(service.getQueue())));
		assertTrue(PlaybackState.isPlayingOrBuffering(service.getState()));
	}

	@Test
	public void searchShowsArtistsAlbumsAndSongsAndOpensOrPlaysAResult() throws Exception {
		MainActivity main = start(true);
		// A one-letter query is broad enough to match several artists, albums and songs at once.
		SearchView search = search(main, "o");
		SearchResultView results = main.findViewById(R.id.search_result);
		assertEquals(View.VISIBLE, results.getVisibility());
		ArtistsView artists = (ArtistsView) Screens.first(results, ArtistsView.class);
		assertNotNull(Screens.find(artists, "Bruno Reis"));
		assertNotNull(Screens.find(artists, "Guest Voice"));
		// Scrolling brings later sections of the results into laid-out rows, so lookups by text
		// can reach them.
		scroll(results, 3);
		AlbumsView albums = (AlbumsView) Screens.first(results, AlbumsView.class);
		assertNotNull(Screens.find(albums, "Morning Light"));
		assertNotNull(Screens.find(albums, "Sea Songs"));
		scroll(results, 6);
		Screens.find(results, "Noon").performClick();
		settle();
		MusicService service = Device.service.get();
		// A song picked from the search results plays on its own, in a queue of one.
		assertEquals(Arrays.asList("Noon"), Screens.titles(service.getQueue()));
		assertTrue(PlaybackState.isPlayingOrBuffering(service.getState()));

		scroll(results, 1);
		Screens.find(artists, "Bruno Reis").performClick();
		settle();
		Activity artist = Device.top();
		assertTrue(artist instanceof ArtistActivity);
		artist.finish();
		Device.top();

		// setQuery with submit false updates the results as typing would, without submitting the
		// query.
		search.setQuery("Nothing like this", false);
		settle();
		assertNotNull(Screens.find(results, "No results"));
	}

	@Test
	public void voiceSearchPlaysTheMatchingSongsOrSaysNoResult() throws Exception {
		Device.start(true);
		settle();
		// A voice search by title queues and plays the matching song.
		Device.playFromSearch("Late Train");
		settle();
		MusicService service = Device.service.get();
		assertEquals("Late Train", service.getQueue().get(service.getQueueIndex()).title);
		assertTrue(PlaybackState.isPlayingOrBuffering(service.getState()));

		// "play n by Bruno Reis": his songs whose titles have an n
		android.os.Bundle by = new android.os.Bundle();
		by.putString(android.provider.MediaStore.EXTRA_MEDIA_ARTIST, "Bruno Reis");
		Device.playFromSearch("n", by);
		settle();
		assertEquals(java.util.Arrays.asList("Blue Night", "Late Train"), Screens.titles(service.getQueue()));

		Device.playFromSearch("Nothing like this");
		settle();
		// A voice search with no match reports through a toast, since no results view is on
		// screen.
		assertEquals("No results", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceExitsWithTheToastBetween() throws Exception {
		MainActivity main = start(true);
		Screens.back(main);
		// The first back press only shows the toast and leaves the activity running; the second
		// press finishes it.
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		Screens.back(main);
		assertTrue(main.isFinishing());
	}

	/** Lets the screen settle, its clock moved on half a second for what the app posts delayed. */
	private static void settle() throws InterruptedException {
		Screens.settle();
		// Settling again after the clock moves lets the work posted by those delayed tasks run as
		// well.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Screens.settle();
	}

	private static MainActivity start(boolean grant) throws Exception {
		ActivityController<MainActivity> controller = Device.start(grant);
		settle();
		// The activity is returned only after the first settle, so its first layout and data load
		// are done.
		return controller.get();
	}

	private static View page(MainActivity main, int index) {
		// The ViewPager's child index is taken as the tab index, so every page must already be
		// created and in order.
		return ((ViewPager) main.findViewById(R.id.pager)).getChildAt(index);
	}

	private static View row(View page, int index) {
		// Returns null when the index is past the rows the first RecyclerView under the page has
		// laid out.
		return ((RecyclerView) Screens.first(page, RecyclerView.class)).getChildAt(index);
	}

	private static List<String> texts(View page, int id) {
		RecyclerView list = (RecyclerView) Screens.first(page, RecyclerView.class);
		List<String> texts = new ArrayList<>();
		// Only rows the RecyclerView has laid out are read, and rows without a view of that id are
		// skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(id);
			if (t != null) texts.add(t.getText().toString());
		}
		return texts;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<>(list);
		// Sorting a copy leaves the service's own list untouched.
		java.util.Collections.sort(copy);
		return copy;
	}

	/** The colour of the first opaque background drawn behind the view. */
	private static int behind(View v) {
		// The walk goes up from the view through its parents; drawables that are not
		// ColorDrawables, and colours with alpha 0, are passed over.
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			Drawable bg = p.getBackground();
			if (bg instanceof ColorDrawable && Color.alpha(((ColorDrawable) bg).getColor()) > 0) {
				return ((ColorDrawable) bg).getColor();
			}
		}
		Drawable window = ((Activity) v.getContext()).getWindow().getDecorView().getBackground();
		// When no view draws a colour the window must have no background, so black is taken as
		// what shows behind.
		assertNull("an unknown window background " + window, window);
		return Color.BLACK;
	}

	private static void tab(MainActivity main, String title) throws InterruptedException {
		Screens.find(main.findViewById(R.id.tabs), title).performClick();
		// frames runs the pager's scroll animation to the chosen tab before settle loads the page.
		frames(main);
		settle();
	}

	private static void click(View root, int id) throws InterruptedException {
		root.findViewById(id).performClick();
		settle();
	}

	/** Opens a toolbar menu's submenu and picks one of its entries. */
	private static void options(MainActivity main, int menuId, int itemId) throws InterruptedException {
		assertTrue(menu(main).findItem(menuId).isVisible());
		// Screens.menu takes a path of resource entry names, for example "menu_sort/sort_artist"
		// for the artist item of the sort submenu.
		Screens.menu(main, main.getResources().getResourceEntryName(menuId) + "/" + main.getResources().getResourceEntryName(itemId));
		settle();
	}

	private static void scroll(RecyclerView list, int position) throws InterruptedException {
		// scrollToPosition only requests a layout; the settle that follows runs it.
		list.scrollToPosition(position);
		settle();
	}

	private static SearchView search(MainActivity main, String query) throws InterruptedException {
		// Opening the search item expands the toolbar's SearchView, which is looked up only after
		// settling.
		Screens.menu(main, "menu_search");
		settle();
		SearchView search = (SearchView) Screens.first(main.findViewById(R.id.toolbar), SearchView.class);
		search.setQuery(query, false);
		settle();
		return search;
	}

	/** Draws the screen's frames for a second, as the display does, so that its animations run. */
	private static void frames(Activity activity) {
		// 60 steps of 16 ms move the clock on by 960 ms in all, capturing a frame at each step.
		for (int i = 0; i < 60; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Screenshots.capture(activity);
		}
	}

	private static Menu menu(Activity activity) {
		return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private static void drawer(MainActivity main, int id) throws InterruptedException {
		NavigationView nav = main.findViewById(R.id.navigation_view);
		// The entry is selected as a tap would select it, then 300 ms pass so the drawer's close
		// and any delayed navigation run before settling.
		nav.getMenu().performIdentifierAction(id, 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		settle();
	}

}
