/*
 * Robolectric tests that start the music player, tap real views (drawer items, preference rows,
 * dialog buttons, toolbar items, synthetic touches) and then check stored preferences, started
 * intents and what the main screen shows. The private helpers find views or preferences by title
 * or id, act on them, and call Screens.settle() after each action so queued main-thread work has
 * run before any assertion. Store pages are checked through nextStarted(), which drops started
 * intents that carry no data URI. Tests share state only through the app each one starts and
 * through the default SharedPreferences and the "rater" file they read back.
 */
package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.draravel.play.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.EqualizerPresets;
import unnamed.FeatureDialog;
import unnamed.MediaLibrary;
import unnamed.R;
import unnamed.TabDialog;
import unnamed.ThemeHelper;
import unnamed.ThemePickerDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Picks a drawer item as a user's tap does, and lets the drawer's 300 ms delay pass. */
	private static Activity drawer(Activity activity, int itemId) throws InterruptedException {
		NavigationView nav = (NavigationView) activity.findViewById(R.id.navigation_view);
		// The returned boolean is ignored; the screen change is checked only through what
		// Device.top() gives back after the looper has idled.
		nav.getMenu().performIdentifierAction(itemId, 0);
		// idleFor moves the paused main looper's clock forward by 300 ms and runs the posts that
		// fall due in that span; a shorter span would leave the selected screen unstarted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Screens.settle();
		return Device.top();
	}

	/** The app started as a device starts it, with the settings screen opened from the drawer. */
	private static SettingsActivity settings() throws Exception {
		// The cast fails with ClassCastException if the drawer's settings item opens any other
		// screen.
		return (SettingsActivity) drawer(Device.start(true).get(), R.id.settings);
	}

	private static ListView preferenceList(Activity settings) {
		// The settings screen's fragment sits in android.R.id.content, and its view holds the
		// preference ListView under android.R.id.list; category headers and their children are all
		// rows of this one adapter.
		return (ListView) settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
	}

	/** The titles of the rows the settings list shows. */
	private static List<String> shownPreferences(Activity settings) {
		ListView list = preferenceList(settings);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// String.valueOf turns a null title into "null" instead of throwing, so rows without a
			// title still appear in the result.
			titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
		}
		return titles;
	}

	/** Taps the settings row with the given title. */
	private static Preference tapPreference(Activity settings, String title) throws InterruptedException {
		ListView list = preferenceList(settings);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference pref = (Preference) list.getAdapter().getItem(i);
			// contentEquals compares the String with any CharSequence title, so a styled title
			// still matches; a row whose title is null makes this throw NullPointerException.
			if (title.contentEquals(pref.getTitle())) {
				// A freshly built row view is handed to performItemClick so the list's item-click
				// path runs as a tap does: two-state rows flip and dialog rows open their dialog,
				// which the tests below rely on.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				Screens.settle();
				return pref;
			}
		}
		// Failing with the searched title names the missing row instead of letting a later cast or
		// null access fail.
		throw new AssertionError("no preference " + title);
	}

	/** Taps an item of the screen's toolbar menu. */
	private static void toolbarMenu(Activity activity, int id) throws InterruptedException {
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar);
		// assertTrue fails the test when no toolbar item has this id or the menu does not handle
		// it.
		assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
		Screens.settle();
	}

	/** The next page the app sent the user to, such as a store page, which no screen of the app answers. */
	private static Intent nextStarted() {
		// getNextStartedActivity removes and returns one recorded intent per call, oldest first,
		// and null once none is left.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Intents without a data URI are dropped so a store page started after them is still
		// found; ratePromptLaterStartsCountingAgain relies on the null result to show nothing was
		// opened.
		while (next != null && next.getData() == null) {
			// a system screen, such as the permission request at the start
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return next;
	}

	private static void press(Dialog dialog, int which) throws InterruptedException {
		((AlertDialog) dialog).getButton(which).performClick();
		Screens.settle();
	}

	/** The list of the main screen's Songs tab. */
	private static RecyclerView songList(Activity main) {
		// Only the first fragment that is a SongFragment counts, and its first RecyclerView under
		// its view is returned; when the Songs tab has no fragment yet the method throws.
		for (android.support.v4.app.Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
			if (f instanceof com.draravel.play.fragment.SongFragment) {
				return (RecyclerView) Screens.first(f.getView(), RecyclerView.class);
			}
		}
		throw new AssertionError("no Songs tab");
	}

	/** Lets the app's background work run until the condition holds, for at most a few seconds. */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 50 settle rounds; the loop returns quietly when the condition never holds, so
		// each caller follows it with its own assertion to turn a timeout into a failure.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Screens.settle();
		}
	}

	private static String s(int id) {
		// Expected texts are read from the app's string resources, so the assertions do not depend
		// on the locale's wording.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void equalizerSwitchIsGatedForTheFreeVersion() throws Exception {
		Activity main = Device.start(true).get();
		EQActivity eq = (EQActivity) drawer(main, R.id.equalizer);
		SwitchCompat toggle = (SwitchCompat) eq.findViewById(R.id.toolbar_switch);
		assertFalse(toggle.isChecked());
		// The switch is tapped as a user would; for the free version it must stay unchecked, and a
		// FeatureDialog must appear in its place.
		toggle.performClick();
		Screens.settle();
		assertFalse(toggle.isChecked());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FeatureDialog);
		assertTrue(dialog.isShowing());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The referrer in this expected URI differs from the ones the theme and preview tests
		// expect, so each entry point to the upgrade is told apart.
		assertEquals("market://details?id=com.example.player.pro&referrer=utm_source%3DPulsarEqualizer", nextStarted().getDataString());
		// The mask over the equalizer controls stays visible because the effect was never turned
		// on.
		assertEquals(View.VISIBLE, eq.findViewById(R.id.eq_mask).getVisibility());
	}

	@Test
	public void equalizerShowsTheEffectsTheDeviceReports() throws Exception {
		Activity main = Device.start(true).get();
		// a device without the virtualizer
		Device.audioEffects(AudioEffect.EFFECT_TYPE_ENV_REVERB, AudioEffect.EFFECT_TYPE_BASS_BOOST, AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER);
		EQActivity eq = (EQActivity) drawer(main, R.id.equalizer);
		EqualizerPresets presets = EqualizerPresets.getInstance(eq);
		assertTrue(presets.bandCount > 0);
		Spinner spinner = (Spinner) eq.findViewById(R.id.preset_spinner);
		// The spinner holds every preset plus one extra entry at the end for the user's own
		// setting; with 10 presets it has 11 items and index 10 is that entry.
		assertEquals(presets.presetCount + 1, spinner.getAdapter().getCount());
		assertEquals(s(R.string.eq_user), spinner.getAdapter().getItem(presets.presetCount));
		LinearLayout bands = (LinearLayout) eq.findViewById(R.id.eq_panel);
		// Looking up the last band's frequency checks that a view exists for the highest band, not
		// only the first.
		assertNotNull(Screens.find(bands, presets.bandFrequencies[presets.bandCount - 1]));
		for (int panel : new int[]{R.id.reverb_panel, R.id.bass_panel, R.id.loudness_panel}) {
			assertEquals(View.VISIBLE, eq.findViewById(panel).getVisibility());
		}
		// The virtualizer panel is hidden because that type was left out of the reported effects.
		assertEquals(View.GONE, eq.findViewById(R.id.virtual_panel).getVisibility());
		assertEquals(eq.getResources().getStringArray(R.array.reverb).length,
				((Spinner) eq.findViewById(R.id.reverb_spinner)).getAdapter().getCount());

		// the volume icon shows the system volume panel and changes no volume
		android.media.AudioManager audio = (android.media.AudioManager) eq.getSystemService(Activity.AUDIO_SERVICE);
		// The volume is read before and after the toolbar tap to show the tap changes nothing.
		int volume = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
		toolbarMenu(eq, R.id.volume);
		assertEquals(volume, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		// The equalizer is still on top, so the tap opened no new screen.
		assertEquals(eq, Device.top());
	}

	@Test
	public void settingsShowEveryPreferenceAndTheirReadersFollow() throws Exception {
		SettingsActivity settings = settings();
		List<String> shown = shownPreferences(settings);
		for (int title : new int[]{R.string.general_settings, R.string.exclude_folder, R.string.view_settings, R.string.change_tabs,
				R.string.artwork_settings, R.string.show_artwork, R.string.download_artwork, R.string.download_wifi,
				R.string.lock_screen_artwork, R.string.playback_settings, R.string.gapless_playback, R.string.keep_shuffle,
				R.string.disable_car_autoplay, R.string.scrobbling, R.string.look_feel, R.string.theme, R.string.about,
				R.string.version, R.string.developer, R.string.send_feedback}) {
			assertTrue(s(title), shown.contains(s(title)));
		}
		// This row's title is a literal rather than a resource, so it is compared as written.
		assertTrue(shown.contains("Music Video Discovery"));

		// the playback toggles are stored under the names the player and the service read
		for (int title : new int[]{R.string.gapless_playback, R.string.keep_shuffle, R.string.disable_car_autoplay}) {
			// Each tap flips one toggle from its default; the assertions below show gapless and
			// keep-shuffle start on and the car-autoplay block starts off.
			tapPreference(settings, s(title));
		}
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Each getBoolean default is the opposite of the expected value, so a key that was never
		// written fails the assertion too.
		assertFalse(prefs.getBoolean("gaplessPlayback", true));
		assertFalse(prefs.getBoolean("keepShuffle", true));
		assertTrue(prefs.getBoolean("disableAutoplay", false));

		// artwork off: the artwork rows that depend on it are disabled, and the screens stop showing artwork
		TwoStatePreference show = (TwoStatePreference) tapPreference(settings, s(R.string.show_artwork));
		// One tap turns artwork off, since it starts checked.
		assertFalse(show.isChecked());
		ListView list = preferenceList(settings);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference pref = (Preference) list.getAdapter().getItem(i);
			// Only the download and lock-screen artwork rows are checked; both must now be
			// disabled.
			if (pref.getTitle().toString().equals(s(R.string.download_artwork)) || pref.getTitle().toString().equals(s(R.string.lock_screen_artwork))) {
				assertFalse(pref.isEnabled());
			}
		}
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("showArtwork", true));
		settings.finish();
		// Finishing settings leaves the main screen on top, and it must have picked up the stored
		// artwork flag.
		MainActivity main = (MainActivity) Device.top();
		assertFalse(main.isShowArtwork());
	}

	@Test
	public void themePickerOffersTheFreeThemesAndTheScreensRecreateInThePickedOne() throws Exception {
		SettingsActivity settings = settings();
		tapPreference(settings, s(R.string.theme));
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ThemePickerDialog);
		GridView grid = (GridView) picker.findViewById(R.id.grid);
		// The picker's grid offers three themes, the free ones; the rest are reached through the
		// Preview button.
		assertEquals(3, grid.getAdapter().getCount());
		AlertDialog alert = (AlertDialog) picker;
		assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(s(R.string.preview), alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.text).getVisibility());

		// Index 1 of ThemeHelper's list is taken as the theme shown at grid position 1, so the
		// grid keeps that list's order.
		String picked = ThemeHelper.getThemeInfos(settings).get(1).name;
		// The detached row built by getView carries its own click listener, which opens a preview
		// dialog rather than applying the theme at once.
		grid.getAdapter().getView(1, null, grid).performClick();
		Screens.settle();
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview != picker && preview.isShowing());
		assertNotNull(Screens.find(preview.getWindow().getDecorView(), picked));
		// Confirming the preview stores the theme name, and the settings screen is recreated in
		// it.
		press(preview, DialogInterface.BUTTON_POSITIVE);
		assertEquals(picked, ThemeHelper.getThemeName(settings));
		Activity recreated = Device.top();
		assertEquals(picked, ThemeHelper.getCurrentThemeName(recreated));
		recreated.finish();
		// the main screen finds the new theme as it resumes, and starts itself again in it
		Device.top();
		// Device.top() is called twice here: the first result is dropped, and the second is the
		// one that must be the main screen in the picked theme.
		Activity main = Device.top();
		assertTrue(main instanceof MainActivity);
		assertEquals(picked, ThemeHelper.getCurrentThemeName(main));
	}

	@Test
	public void proThemePreviewAndUpgradeOpenTheStore() throws Exception {
		SettingsActivity settings = settings();
		tapPreference(settings, s(R.string.theme));
		Dialog picker = ShadowDialog.getLatestDialog();
		// The neutral button, labelled Preview as asserted in the previous test, opens a second
		// grid of the paid themes.
		press(picker, DialogInterface.BUTTON_NEUTRAL);
		Dialog pro = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) pro.findViewById(R.id.grid);
		// The paid grid holds every theme but the three free ones; with 10 themes in all it shows
		// 7.
		assertEquals(ThemeHelper.getThemeInfos(settings).size() - 3, grid.getAdapter().getCount());
		grid.getAdapter().getView(0, null, grid).performClick();
		Screens.settle();
		// Confirming a paid theme's preview sends the user to the store instead of applying it.
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.player.pro&referrer=utm_source%3DPulsarPreview", nextStarted().getDataString());
		// The stored theme name is unchanged, so previewing a paid theme saves nothing.
		assertEquals("Tuna", ThemeHelper.getThemeName(settings));
		// The picker's positive button, shown as visible earlier, also leads to the store, with
		// its own referrer.
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.player.pro&referrer=utm_source%3DPulsarTheme", nextStarted().getDataString());
	}

	@Test
	public void tabDialogSavesOrderAndVisibilityAndTheMainScreenFollows() throws Exception {
		SettingsActivity settings = settings();
		tapPreference(settings, s(R.string.change_tabs));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TabDialog);
		RecyclerView rows = (RecyclerView) dialog.findViewById(R.id.recycler_view);
		// One row for each of the six tabs, including the hidden one.
		assertEquals(6, rows.getAdapter().getItemCount());
		// drag Albums by its handle below Folders
		drag(rows, 0, 2);
		// untick Genres and tick Playlists
		((CheckBox) rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.checkbox)).performClick();
		((CheckBox) rows.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.checkbox)).performClick();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Each tab is stored as its index and y or n, joined by semicolons in the shown order:
		// Albums (0) now follows Artists (1) and Folders (2), Genres (3) is off and Playlists (5)
		// is on.
		assertEquals("1:y;2:y;0:y;3:n;4:y;5:y", PreferenceManager.getDefaultSharedPreferences(settings).getString("tabs", null));
		settings.finish();
		MainActivity main = (MainActivity) Device.top();
		Screens.settle();
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(String.valueOf(tabs.getTabAt(i).getText()));
		}
		// Only the ticked tabs appear, in the saved order, so Genres is missing and five titles
		// remain.
		assertEquals(java.util.Arrays.asList(s(R.string.artists), s(R.string.folders), s(R.string.albums), s(R.string.songs), s(R.string.playlists)), titles);
		// the hidden tab's page leaves the pager, and shows its list again when the tab comes back
		android.support.v4.view.ViewPager pager = main.findViewById(R.id.pager);
		// One page child for each visible tab, so the hidden tab's page has left the pager.
		assertEquals(5, pager.getChildCount());
		settings = (SettingsActivity) drawer(main, R.id.settings);
		tapPreference(settings, s(R.string.change_tabs));
		dialog = ShadowDialog.getLatestDialog();
		rows = (RecyclerView) dialog.findViewById(R.id.recycler_view);
		((CheckBox) rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.checkbox)).performClick();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		settings.finish();
		Device.top();
		Screens.settle();
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// pages; with Genres shown again, position 3 is its page in Artists, Folders, Albums,
		// Genres order.
		View genres = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":3").getView();
		assertTrue(((RecyclerView) genres.findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
	}

	/** Drags the row at the given position by its handle onto the row at another, as a finger does. */
	private static void drag(RecyclerView rows, int from, int to) throws InterruptedException {
		View handle = rows.findViewHolderForAdapterPosition(from).itemView.findViewById(R.id.anchor);
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		// The touch starts at the centre of the handle, in window coordinates, so the handle
		// rather than the row body receives the press.
		float x = at[0] + handle.getWidth() / 2f;
		float y = at[1] + handle.getHeight() / 2f;
		View target = rows.findViewHolderForAdapterPosition(to).itemView;
		int[] in = new int[2];
		target.getLocationInWindow(in);
		// The finger ends three quarters down the target row, past its middle, so the dragged row
		// crosses the target rather than stopping at its edge.
		float endY = in[1] + target.getHeight() * 0.75f;
		int[] origin = new int[2];
		rows.getLocationInWindow(origin);
		long time = android.os.SystemClock.uptimeMillis();
		// MotionEvent positions are relative to the view that receives them, hence the window
		// origin of the list is taken off every coordinate.
		rows.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x - origin[0], y - origin[1], 0));
		// Twenty moves 20 ms apart give a steady finger motion, and the release comes at 420 ms.
		for (int i = 1; i <= 20; i++) {
			float yi = y + (endY - y) * i / 20;
			rows.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 20 * i, android.view.MotionEvent.ACTION_MOVE, x - origin[0], yi - origin[1], 0));
		}
		rows.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 420, android.view.MotionEvent.ACTION_UP, x - origin[0], endY - origin[1], 0));
		Screens.settle();
	}

	@Test
	public void tabDialogRefusesUntickingEveryTab() throws Exception {
		SettingsActivity settings = settings();
		tapPreference(settings, s(R.string.change_tabs));
		Dialog dialog = ShadowDialog.getLatestDialog();
		RecyclerView rows = (RecyclerView) dialog.findViewById(R.id.recycler_view);
		// Rows 0 to 4 are unticked; Playlists at row 5 starts unticked, as the previous test's
		// tick shows, so no tab is left on.
		for (int i = 0; i < 5; i++) {
			((CheckBox) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkbox)).performClick();
		}
		View ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		// With no tab ticked the OK button is disabled, and ticking any one row enables it again.
		assertFalse(ok.isEnabled());
		((CheckBox) rows.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.checkbox)).performClick();
		assertTrue(ok.isEnabled());
	}

	@Test
	public void excludedFoldersAreAddedWithThePickerAndRemoved() throws Exception {
		SettingsActivity settings = settings();
		tapPreference(settings, s(R.string.exclude_folder));
		ExcludeActivity exclude = (ExcludeActivity) Device.top();
		// With nothing excluded the list shows its empty view.
		assertEquals(View.VISIBLE, exclude.findViewById(R.id.empty_view).getVisibility());
		toolbarMenu(exclude, R.id.menu_add);
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView folders = (ListView) picker.findViewById(R.id.listView);
		// into Music, then tick Ana Lima
		pickRow(folders, "Music", false);
		pickRow(folders, "Ana Lima", true);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		// The picked folder lies under external storage, and the check after removal shows it is
		// still there.
		File anaLima = new File(Environment.getExternalStorageDirectory(), "Music/Ana Lima");
		RecyclerView list = (RecyclerView) exclude.findViewById(R.id.recycler_view);
		assertEquals(1, list.getAdapter().getItemCount());
		// The empty view is made INVISIBLE rather than GONE once a row exists.
		assertEquals(View.INVISIBLE, exclude.findViewById(R.id.empty_view).getVisibility());
		// With the folder excluded the library returns 2 songs, against 6 once the exclusion is
		// removed, so the folder held the other 4.
		assertEquals(2, MediaLibrary.querySongs(exclude, true).size());

		// Each row's own button removes that exclusion.
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();
		Screens.settle();
		assertEquals(0, list.getAdapter().getItemCount());
		assertEquals(6, MediaLibrary.querySongs(exclude, true).size());
		// Removing an exclusion leaves the folder on disk.
		assertTrue(anaLima.isDirectory());

		// excluded again, the main screen's song list follows when the user goes back to it
		toolbarMenu(exclude, R.id.menu_add);
		picker = ShadowDialog.getLatestDialog();
		folders = (ListView) picker.findViewById(R.id.listView);
		pickRow(folders, "Music", false);
		pickRow(folders, "Ana Lima", true);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		exclude.finish();
		// The screen on top after the exclude screen closes is finished too, and the next top must
		// be the main screen.
		Device.top().finish();
		MainActivity main = (MainActivity) Device.top();
		Screens.tab(main, s(R.string.songs));
		// The Songs list reloads in the background, so the test waits until it shows the 2 songs
		// left after excluding the folder.
		waitFor(() -> songList(main).getAdapter() != null && songList(main).getAdapter().getItemCount() == 2);
		assertEquals(2, songList(main).getAdapter().getItemCount());
	}

	/** Ticks the row of the folder with the given name, or opens it. */
	private static void pickRow(ListView folders, String name, boolean tick) throws InterruptedException {
		// The folder picker may fill its list after opening, so the search waits until a row with
		// that name appears.
		waitFor(() -> {
			for (int i = 0; i < folders.getAdapter().getCount(); i++) {
				if (name.equals(((File) folders.getAdapter().getItem(i)).getName())) return true;
			}
			return false;
		});
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (name.equals(((File) folders.getAdapter().getItem(i)).getName())) {
				View row = folders.getAdapter().getView(i, null, folders);
				// A tick presses the row's own button to select that folder; otherwise the row
				// click opens the folder and lists its contents.
				if (tick) {
					row.findViewById(R.id.button).performClick();
				} else {
					folders.performItemClick(row, i, i);
				}
				Screens.settle();
				return;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	@Test
	public void rescanHandsNewFilesToTheScannerAndTheListsRefresh() throws Exception {
		MainActivity main = Device.start(true).get();
		Screens.tab(main, s(R.string.songs));
		RecyclerView songList = songList(main);
		// The row count before the rescan is the baseline that the new file must raise by one.
		waitFor(() -> songList.getAdapter() != null && songList.getAdapter().getItemCount() > 0);
		int rows = songList.getAdapter().getItemCount();
		File added = new File(Environment.getExternalStorageDirectory(), "Download/01 Dawn.mp3");
		added.getParentFile().mkdirs();
		// A sample file is copied under Download so the rescan finds a file the library does not
		// yet hold.
		Files.copy(new File(Device.SAMPLES, "Ana Lima/01 Dawn.mp3").toPath(), added.toPath());
		toolbarMenu(main, R.id.menu_rescan);
		// The scan-complete toast marks the end of the scan; the list refresh is awaited
		// separately after it.
		waitFor(() -> s(R.string.scan_complete).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		waitFor(() -> songList.getAdapter().getItemCount() > rows);
		List<Song> songs = MediaLibrary.querySongs(main, true);
		// The six sample songs plus the copied one.
		assertEquals(7, songs.size());
		boolean found = false;
		for (Song song : songs) {
			// The copied file must show up in the library under its exact path.
			found |= added.getPath().equals(song.path);
		}
		assertTrue(found);
		assertEquals(rows + 1, songList.getAdapter().getItemCount());
	}

	@Test
	public void aboutRowsOpenTheirStorePages() throws Exception {
		SettingsActivity settings = settings();
		tapPreference(settings, s(R.string.version));
		// The version row opens the app's own store page, built from its package name.
		assertEquals("market://details?id=" + settings.getPackageName(), nextStarted().getDataString());
		tapPreference(settings, s(R.string.developer));
		assertEquals("http://market.android.com/search?q=pub:\"Example Publisher\"", nextStarted().getDataString());
		tapPreference(settings, s(R.string.send_feedback));
		assertEquals("market://details?id=com.example.musicplayer.premium", nextStarted().getDataString());
		// This row's title is a literal rather than a resource, so it is matched as written.
		tapPreference(settings, "Music Video Discovery");
		assertEquals("market://details?id=com.draravel.tube&referrer=utm_source%3Dpulsar", nextStarted().getDataString());
	}
	@Test
	public void scrobblingChoiceReachesTheScrobbler() throws Exception {
		SettingsActivity settings = settings();
		tapPreference(settings, s(R.string.scrobbling));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.entry_list);
		// Four scrobbling choices are offered in the dialog's list.
		assertEquals(4, choices.getAdapter().getCount());
		View download = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		// The neutral download button stays hidden until a choice that needs another app is
		// picked; choice 2 is one of them.
		assertEquals(View.INVISIBLE, download.getVisibility());
		choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		assertEquals("market://details?id=s.fmstereo3&referrer=utm_source%3DAquaiver", nextStarted().getDataString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Confirming stores the picked choice under "scrobble", which the playback side reads.
		assertEquals("simple.S FM", PreferenceManager.getDefaultSharedPreferences(settings).getString("scrobble", null));

		// a song played from the Songs tab is sent in the simple scrobbler's form
		settings.finish();
		Activity main = Device.top();
		Screens.tab(main, s(R.string.songs));
		Screens.find(main.getWindow().getDecorView(), "Harbor").performClick();
		Screens.settle();
		List<String> actions = new ArrayList<>();
		// Every broadcast the app sent is collected, and only the actions are compared.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(sent.getAction());
		}
		assertTrue(actions.toString(), actions.contains("s.fmstereo3.notify.playstatechanged"));
		// Of the two actions, only the play-state one may appear; the metadata one must not.
		assertFalse(actions.contains("s.fmstereo3.metachanged"));
	}

	/** Starts the app on a device where it was started on three days and used 29 times, and uses it twice more. */
	private static Dialog ratePrompt(Activity main, android.support.v4.view.ViewPager pager) throws InterruptedException {
		android.content.SharedPreferences rater = main.getSharedPreferences("rater", 0);
		// The first start has counted one launch.
		assertEquals(1, rater.getInt("launches", 0));
		// commit writes at once, so the counters are in place before the page changes below count
		// hits.
		rater.edit().putInt("launches", 3).putInt("hits", 29).commit();
		Dialog before = ShadowDialog.getLatestDialog();
		pager.setCurrentItem(1);
		Screens.settle();
		// Each page change counts one hit: 29 becomes 30, and no dialog has appeared yet.
		assertEquals(30, rater.getInt("hits", 0));
		assertTrue(ShadowDialog.getLatestDialog() == before);
		pager.setCurrentItem(2);
		Screens.settle();
		// The next page change brings the count past 30, and that is the one that brings up the
		// prompt.
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt != before && prompt.isShowing());
		return prompt;
	}

	@Test
	public void ratePromptShowsOnceLaunchesAndHitsAreEnoughAndRateNowEndsIt() throws Exception {
		Activity main = Device.start(true).get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
		Dialog prompt = ratePrompt(main, pager);
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + main.getPackageName(), nextStarted().getDataString());
		android.content.SharedPreferences rater = main.getSharedPreferences("rater", 0);
		// Rating turns tracking off.
		assertFalse(rater.getBoolean("track", true));
		pager.setCurrentItem(3);
		Screens.settle();
		// After rating, a further page change shows no new dialog and leaves hits at 0, so
		// counting has stopped.
		assertTrue(ShadowDialog.getLatestDialog() == prompt);
		assertEquals(0, rater.getInt("hits", -1));
	}

	@Test
	public void ratePromptLaterStartsCountingAgain() throws Exception {
		Activity main = Device.start(true).get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
		Dialog prompt = ratePrompt(main, pager);
		press(prompt, DialogInterface.BUTTON_NEUTRAL);
		// Choosing Later opens no page.
		assertNull(nextStarted());
		pager.setCurrentItem(3);
		Screens.settle();
		assertTrue(ShadowDialog.getLatestDialog() == prompt);
		android.content.SharedPreferences rater = main.getSharedPreferences("rater", 0);
		// Tracking stays on and the launch count is reset to 0; the page change after the reset
		// counts one hit.
		assertTrue(rater.getBoolean("track", false));
		assertEquals(0, rater.getInt("launches", -1));
		assertEquals(1, rater.getInt("hits", -1));
	}
}
