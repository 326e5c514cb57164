/*
 * Robolectric tests that drive the app's tag editors and artwork loading through its screens, then
 * check the results in the audio files (read back with jaudiotagger), the device's MediaStore, the
 * app's own database and the shown image views. Helpers start the device, switch tabs and open a
 * row's popup menu. Background work and the main looper are pumped by settle and until, and every
 * check of asynchronous work polls with until. The artwork tests give each source image a distinct
 * pixel size, so the width of the shown bitmap tells which source the app used.
 */
package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import unnamed.R;

/** Issue 11: the tag screens rewrite the files; covers and artist images in the code's order. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

	/**
	 * Song paths are relative to the Music folder on external storage, e.g. "Ana Lima/01
	 * Harbor.mp3".
	 */
	private static File music(String path) {
		return new File(Environment.getExternalStorageDirectory(), "Music/" + path);
	}

	/** Lets the screen's work run, main-looper delays included, until it is still. */
	private static void settle() throws InterruptedException {
		// Two rounds, because work that ends in one round may post more background tasks or
		// main-looper callbacks; the last Screens.settle drains what the final idle posted.
		for (int i = 0; i < 2; i++) {
			Screens.settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		Screens.settle();
	}

	/** Lets the app work until the condition holds, as a user waits for a save; fails after 20 s. */
	private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so a condition that already holds returns at
		// once; the wall-clock deadline turns a hang into a "still waiting" failure after 20000
		// ms.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
			assertTrue("still waiting", System.currentTimeMillis() < end);
			Screens.settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
	}

	/**
	 * Each call starts a fresh device, so a test that begins here sees the unchanged sample
	 * library.
	 */
	private static Activity tab(String name) throws Exception {
		Device.start(true);
		settle();
		return tab(Device.top(), name);
	}

	/**
	 * Returns the same activity it was given, so a test can keep using the main screen after
	 * switching tabs.
	 */
	private static Activity tab(Activity main, String name) throws Exception {
		Screens.tab(main, name);
		settle();
		return main;
	}

	/** The shown page of the main screen's pager, or the whole screen elsewhere. */
	private static View page(Activity activity) {
		android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager);
		for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
			// The pager places its pages side by side, one width apart, and its children are not
			// kept in item order, so the shown page is found by position: item 2 on a 480-pixel
			// pager is the child whose left edge is at 960.
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		// Used when there is no pager or no child sits at the current offset.
		return activity.getWindow().getDecorView();
	}

	/** Opens the "⋮" menu of the row showing the text and picks the item. */
	private static Activity rowMenu(Activity activity, String text, int item) throws Exception {
		// Searching only the shown page keeps the same text on another tab's page from matching.
		View row = Screens.find(page(activity), text);
		Screens.find(row, "button").performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem menuItem = popup.getMenu().findItem(item);
		// Calls the listener the menu registered, as a tap on that item would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
		settle();
		// The menu item has started its screen, so the top activity is now the editor; it is
		// captured before the wait so that it is what gets returned.
		Activity top = Device.top();
		// the screen's loading (with its progress wheel) ends, then its fields fill in
		until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		settle();
		return top;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps Save and waits until the editor has closed. */
	private static void save(Activity editor) throws InterruptedException {
		// An editor that fails to save stays open, so this helper would then fail after 20 s; the
		// error test taps the button itself for that reason.
		editor.findViewById(R.id.fab).performClick();
		until(editor::isFinishing);
	}

	private static Tag tag(File file) throws Exception {
		return AudioFileIO.read(file).getTag();
	}

	@Test
	public void songTagsFromTheSongMenuRewriteTheFileTheLibraryAndTheQueue() throws Exception {
		// Starts from the song list of a fresh device.
		Activity main = tab("Songs");
		Screens.find(page(main), "Harbor").performClick();
		settle();
		// Tapping the song fills the queue, and Harbor sits at index 2, so the later check can
		// look for the renamed entry there.
		assertEquals("Harbor", Device.service.get().getQueue().get(2).title);
		Activity editor = rowMenu(main, "Harbor", R.id.edit_tag);
		assertTrue(editor instanceof TagSongActivity);
		assertEquals("Harbor", ((EditText) editor.findViewById(R.id.title)).getText().toString());
		assertEquals("2021", ((EditText) editor.findViewById(R.id.year)).getText().toString());

		type(editor, R.id.title, "Low Harbor");
		type(editor, R.id.year, "1999");
		type(editor, R.id.genre, "Jazz");
		save(editor);
		Tag tag = tag(music("Ana Lima/01 Harbor.mp3"));
		assertEquals("Low Harbor", tag.getFirst(FieldKey.TITLE));
		assertEquals("1999", tag.getFirst(FieldKey.YEAR));
		assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
		// The row is looked up by the file's canonical path in the DATA column, so the check
		// covers the library's record as well as the file.
		Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.YEAR},
				MediaStore.Audio.Media.DATA + "=?", new String[]{music("Ana Lima/01 Harbor.mp3").getCanonicalPath()}, null);
		assertTrue(c.moveToFirst());
		assertEquals("Low Harbor", c.getString(0));
		// The year column is read as a number, so "1999" has to come back as 1999.
		assertEquals(1999, c.getInt(1));
		c.close();
		// Any queue entry with the new title passes the check.
		boolean queued = false;
		for (com.draravel.play.model.Song song : Device.service.get().getQueue()) {
			queued |= "Low Harbor".equals(song.title);
		}
		assertTrue(queued);
	}

	@Test
	public void anId3v1OnlyFileGetsADefaultTagAndAClearedYearShowsTheTaggerError() throws Exception {
		Activity main = tab("Songs");
		File blueNight = music("Bruno Reis/01 Blue Night.mp3");
		MP3File mp3 = (MP3File) AudioFileIO.read(blueNight);
		// Moves the ID3v2 tag into the ID3v1 slot and drops the ID3v2 tag, so the editor opens a
		// file that has only an ID3v1 tag.
		mp3.setID3v1Tag((org.jaudiotagger.tag.id3.AbstractTag) mp3.getID3v2Tag());
		mp3.setID3v2Tag(null);
		mp3.commit();
		// Checks the precondition before the editor runs.
		assertTrue(!((MP3File) AudioFileIO.read(blueNight)).hasID3v2Tag());

		Activity editor = rowMenu(main, "Blue Night", R.id.edit_tag);
		type(editor, R.id.album_artist, "Night Band");
		type(editor, R.id.comment, "live");
		save(editor);
		mp3 = (MP3File) AudioFileIO.read(blueNight);
		// After the save the file has an ID3v2 tag and no ID3v1 tag, and the title carried over
		// from the old tag is still there.
		assertTrue(mp3.hasID3v2Tag() && !mp3.hasID3v1Tag());
		assertEquals("Blue Night", mp3.getTag().getFirst(FieldKey.TITLE));
		assertEquals("Night Band", mp3.getTag().getFirst(FieldKey.ALBUM_ARTIST));
		assertEquals("live", mp3.getTag().getFirst(FieldKey.COMMENT));

		// The first editor has closed, so the main screen is looked up again.
		main = Device.top();
		editor = rowMenu(main, "Dawn", R.id.edit_tag);
		// An empty year is rejected by the tagger, so Save is tapped directly: the editor stays
		// open and save() would never return.
		type(editor, R.id.year, "");
		editor.findViewById(R.id.fab).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);

		assertTrue(!editor.isFinishing());
		String error = ShadowToast.getTextOfLatestToast();
		assertTrue(error, error.startsWith(editor.getString(R.string.operation_failed)));
		assertTrue(error, error.contains("FieldDataInvalidException"));
		// The file's year is still the old value, so the failed save left the file unchanged.
		assertEquals("2019", tag(music("Ana Lima/01 Dawn.mp3")).getFirst(FieldKey.YEAR));
	}

	/** Picks the option of the shown list dialog, as a tap on its row does. */
	private static void choose(Activity activity, int option) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's options are the rows of the first ListView in its window.
		ListView list = (ListView) Screens.first(dialog.getWindow().getDecorView(), ListView.class);
		String text = activity.getString(option);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is compared by its string form with the option's string resource.
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getChildAt(i), i, i);
				settle();
				return;
			}
		}
		// An option that is missing fails the test and names its text.
		throw new AssertionError("no option " + text);
	}

	/** An image of the given size in the device's Pictures folder: green in its centre square, red at the sides. */
	private static Uri picture(String name, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// The green square has the shorter side. For 1200 by 800 the side is 800, and green covers
		// x from 201 to 999.
		int side = Math.min(width, height);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				boolean centre = Math.abs(x - width / 2) < side / 2 && Math.abs(y - height / 2) < side / 2;
				image.setRGB(x, y, centre ? 0x00C000 : 0xC00000);
			}
		}
		File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
		file.getParentFile().mkdirs();
		// Saved as a PNG and returned as a file URI, which is what the picker's answer carries.
		ImageIO.write(image, "png", file);
		return Uri.fromFile(file);
	}

	/** Taps the image, picks "from the gallery", and answers the picker with the picture. */
	private static void pickFromGallery(Activity editor, Uri picture) throws Exception {
		editor.findViewById(R.id.image).performClick();
		settle();
		choose(editor, R.string.choose_gallery);
		// The editor starts the gallery picker for a result, and the test pins its request code to
		// 102.
		ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(102, picker.requestCode);
		// Delivers the picture's URI as a successful pick.
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
		// The picked image is decoded in the background, so the wait is on the editor's
		// coverBitmap field, not on the view.
		until(() -> ((TagImageActivity) editor).coverBitmap != null);
	}

	private static String albumArt(Activity activity, String album) {
		return albumColumn(activity, album, MediaStore.Audio.Albums.ALBUM_ART);
	}

	/** The album's value in the given column of the device's MediaStore. */
	private static String albumColumn(android.content.Context context, String album, String column) {
		// Albums are matched by name, and only the first row is read.
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[]{column}, MediaStore.Audio.Albums.ALBUM + "=?", new String[]{album}, null);
		try {
			// A missing album fails the test, while a present album with no value in the column
			// returns null, which the cover-removal check relies on.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void albumTagsGoToEverySongAndTheCoverToTheAlbumArt() throws Exception {
		Activity main = tab("Albums");
		Activity editor = rowMenu(main, "Sea Songs", R.id.edit_tag);
		assertTrue(editor instanceof TagAlbumActivity);
		assertEquals("2021", ((EditText) editor.findViewById(R.id.year)).getText().toString());

		type(editor, R.id.year, "2005");
		type(editor, R.id.genre, "Jazz");
		pickFromGallery(editor, picture("square.png", 300, 300));
		save(editor);
		// Both songs of the album get the album-wide fields.
		for (String song : new String[]{"Ana Lima/01 Harbor.mp3", "Ana Lima/02 Tide.mp3"}) {
			Tag tag = tag(music(song));
			assertEquals("2005", tag.getFirst(FieldKey.YEAR));
			assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
			assertEquals("Sea Songs", tag.getFirst(FieldKey.ALBUM));
		}
		// Per-song fields such as the title are left as they were.
		assertEquals("Harbor", tag(music("Ana Lima/01 Harbor.mp3")).getFirst(FieldKey.TITLE));
		String cover = albumArt(main, "Sea Songs");
		// The cover is written under albumthumbs on external storage, and a 300-pixel square
		// picture keeps its width of 300.
		assertTrue(cover, cover.startsWith(new File(Environment.getExternalStorageDirectory(), "albumthumbs").getPath()));
		assertEquals(300, ImageIO.read(new File(cover)).getWidth());

		// The editor has closed, so the main screen is looked up and settled before the album is
		// opened again.
		main = Device.top();
		settle();
		editor = rowMenu(main, "Sea Songs", R.id.edit_tag);
		editor.findViewById(R.id.image).performClick();
		settle();
		// Removing the image and saving clears the album's art column and deletes the old cover
		// file.
		choose(editor, R.string.remove);
		save(editor);
		assertEquals(null, albumArt(main, "Sea Songs"));
		assertTrue(!new File(cover).exists());
	}

	@Test
	public void artistNameGoesToEverySongAndTheImageToArtistThumbnail() throws Exception {
		Activity main = tab("Artists");
		Activity editor = rowMenu(main, "Bruno Reis", R.id.edit_tag);
		assertTrue(editor instanceof TagArtistActivity);

		type(editor, R.id.artist, "Bruno R.");
		pickFromGallery(editor, picture("face.png", 200, 200));
		save(editor);
		assertEquals("Bruno R.", tag(music("Bruno Reis/01 Blue Night.mp3")).getFirst(FieldKey.ARTIST));
		assertEquals("Bruno R.", tag(music("Bruno Reis/02 Late Train.mp3")).getFirst(FieldKey.ARTIST));
		// Reads the app's player.db, where artist_thumbnail links the new artist name to the saved
		// image, which keeps its width of 200.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("player.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT data FROM artist_thumbnail WHERE artist=?", new String[]{"Bruno R."});
		assertTrue(c.moveToFirst());
		assertEquals(200, ImageIO.read(new File(c.getString(0))).getWidth());
		c.close();
		db.close();
	}

	@Test
	public void galleryImageIsCroppedSquareScaledAndStagedUntilSave() throws Exception {
		Activity main = tab("Albums");
		Activity editor = rowMenu(main, "Night Walk", R.id.edit_tag);
		pickFromGallery(editor, picture("wide.png", 1200, 800));

		android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) editor.findViewById(R.id.image)).getDrawable()).getBitmap();
		// Before Save the view shows the whole 1200-pixel-wide picture and the MediaStore has no
		// art, so the image is only staged.
		assertEquals(1200, shown.getWidth());
		assertEquals(null, albumArt(main, "Night Walk"));

		save(editor);
		// After Save the 1200 by 800 picture becomes a 600 by 600 cover, so it has been both cut
		// to a square and scaled down.
		BufferedImage cover = ImageIO.read(new File(albumArt(main, "Night Walk")));
		assertEquals(600, cover.getWidth());
		assertEquals(600, cover.getHeight());
	}

	/** A JPEG of noise (so that it is a few kilobytes) of the given side. */
	private static File jpeg(File file, int side) throws Exception {
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		// The generator is seeded with the side, so each size gives the same pixels on every run;
		// noise keeps the JPEG from compressing to almost nothing.
		java.util.Random random = new java.util.Random(side);
		for (int x = 0; x < side; x++) {
			for (int y = 0; y < side; y++) {
				image.setRGB(x, y, random.nextInt(0xFFFFFF));
			}
		}
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** The width of the bitmap an image view shows (the new layer of a cross-fade), or -1. */
	private static int shownWidth(View view) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) view).getDrawable();
		// During a cross-fade the view holds a LayerDrawable whose last layer is the incoming
		// image.
		if (d instanceof android.graphics.drawable.LayerDrawable) {
			android.graphics.drawable.LayerDrawable layers = (android.graphics.drawable.LayerDrawable) d;
			d = layers.getDrawable(layers.getNumberOfLayers() - 1);
		}
		// -1 means no bitmap is shown, which the tests use to assert that there is no artwork.
		return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** The image of the row or card showing the text on the main screen's shown page. */
	private static View image(Activity activity, String text) {
		// Returns the first ImageView inside the row or card found by its text.
		return Screens.first(Screens.find(page(activity), text), android.widget.ImageView.class);
	}

	/** A copy of the samples with cover files, embedded art and the device's MediaStore art to come. */
	private static org.robolectric.android.controller.ActivityController<MainActivity> startWithArtwork(File folder) throws Exception {
		// Files.walk yields each directory before its contents, so directories exist before the
		// files inside them are copied.
		java.nio.file.Path from = Device.SAMPLES.toPath();
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
				java.nio.file.Path to = folder.toPath().resolve(from.relativize(f).toString());
				if (java.nio.file.Files.isDirectory(f)) {
					java.nio.file.Files.createDirectories(to);
				} else {
					java.nio.file.Files.copy(f, to);
				}
			}
		}
		// Sizes identify the source: 200 for Ana Lima's folder.jpg, 210 for Bruno Reis's
		// cover.jpg, 320 for Harbor's embedded art and 250 for the MediaStore art.
		jpeg(new File(folder, "Ana Lima/folder.jpg"), 200);
		jpeg(new File(folder, "Bruno Reis/cover.jpg"), 210);
		org.jaudiotagger.audio.AudioFile harbor = AudioFileIO.read(new File(folder, "Ana Lima/01 Harbor.mp3"));
		// The embedded art comes from a temporary JPEG, which is deleted after the commit so that
		// it is not left as a loose image in the folder.
		harbor.getTag().setField(org.jaudiotagger.tag.images.ArtworkFactory.createArtworkFromFile(jpeg(new File(folder, "art.jpg"), 320)));
		harbor.commit();
		new File(folder, "art.jpg").delete();
		// the device's MediaStore has album art for Sea Songs
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Installing the folder first gives the MediaStore its albums, so the Sea Songs album ID
		// can be looked up.
		Device.install(app, folder);
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("album_id", Long.parseLong(albumColumn(app, "Sea Songs", MediaStore.Audio.Albums._ID)));
		values.put("_data", jpeg(new File(Environment.getExternalStorageDirectory(), "albumthumbs/sea"), 250).getPath());
		// Links the Sea Songs album ID to the 250-pixel JPEG in the MediaStore's album-art table.
		app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
		// The app.music property points the app at the copied folder only while it starts, and is
		// cleared in the finally block so later tests do not see it.
		System.setProperty("app.music", folder.getPath());
		try {
			return Device.start(true);
		} finally {
			System.clearProperty("app.music");
		}
	}

	@Test
	public void artworkComesFromTheFileTheFolderTheMediaStoreInTheCodesOrder() throws Exception {
		startWithArtwork(java.nio.file.Files.createTempDirectory("music").toFile());
		settle();
		Activity main = Device.top();
		// MediaStore album art, then the folder's cover files
		until(() -> shownWidth(image(main, "Night Walk")) == 210 && shownWidth(image(main, "Sea Songs")) == 250);
		// Morning Light has no MediaStore art, so it falls back to the 200-pixel folder.jpg.
		assertEquals(200, shownWidth(image(main, "Morning Light")));
		// a cover larger than the card fills the card's square frame
		View cover = image(main, "Night Walk");
		View frame = (View) cover.getParent();
		// The 210-pixel cover is drawn smaller than its bitmap, and it fills the square frame from
		// the top: top 0, with the frame's width and height.
		assertTrue(cover.getWidth() < 210 && frame.getHeight() == frame.getWidth());
		assertEquals(java.util.Arrays.asList(0, frame.getWidth(), frame.getHeight()), java.util.Arrays.asList(cover.getTop(), cover.getWidth(), cover.getHeight()));

		// a song's embedded art comes first; a song without one shows its album's
		tab(main, "Songs");
		Screens.find(page(main), "Harbor").performClick();
		settle();
		// The mini player is the view found by "progress"; its first ImageView shows the playing
		// song's art.
		View miniPlayer = Screens.find(main.getWindow().getDecorView(), "progress");
		// Harbor's embedded 320-pixel art beats its album's art; Dawn has none, so it shows the
		// 200-pixel folder.jpg.
		until(() -> shownWidth(Screens.first(miniPlayer, android.widget.ImageView.class)) == 320);
		Screens.find(page(main), "Dawn").performClick();
		until(() -> shownWidth(Screens.first(miniPlayer, android.widget.ImageView.class)) == 200);
	}

	/** Opens Settings from the drawer and taps the toggle of each key, then goes back. */
	private static void settings(Activity main, String... keys) throws Exception {
		((android.support.design.widget.NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.settings, 0);
		settle();
		Activity settings = Device.top();
		settle();
		assertTrue(settings instanceof SettingsActivity);
		// The settings screen's preferences are the rows of its first ListView.
		ListView list = (ListView) Screens.first(settings.getWindow().getDecorView(), ListView.class);
		for (String key : keys) {
			boolean found = false;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				// Items are matched by preference key, and clicking a matched row toggles it;
				// every key given must be found.
				if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
					list.performItemClick(null, i, list.getAdapter().getItemId(i));
					found = true;
				}
			}
			assertTrue(key, found);
		}
		// Going back must land on the same main activity, which the caller keeps using.
		settings.onBackPressed();
		settle();
		assertTrue(Device.top() == main);
		settle();
	}

	/** The album art that the media session gives the lock screen, or null. */
	private static android.graphics.Bitmap lockScreenArt() {
		// the metadata as the session keeps it for its controllers (the host has no system session service)
		Object session = org.robolectric.util.ReflectionHelpers.getField(Device.service.get(), "mediaSession");
		android.support.v4.media.MediaMetadataCompat meta = org.robolectric.util.ReflectionHelpers.getField(
				org.robolectric.util.ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
		// Before any metadata is set, there is no art.
		return meta == null ? null : meta.getBitmap(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
	}

	@Test
	public void artworkSettingsChangeWhatIsShown() throws Exception {
		startWithArtwork(java.nio.file.Files.createTempDirectory("music").toFile());
		settle();
		Activity main = Device.top();
		until(() -> shownWidth(image(main, "Sea Songs")) == 250);
		tab(main, "Songs");
		Screens.find(page(main), "Harbor").performClick();
		// Playing Harbor puts art into the session metadata.
		until(() -> lockScreenArt() != null);

		// With lockScreenArtwork toggled, the mini player still shows Dawn's 200-pixel art, but
		// the session carries none.
		settings(main, "lockScreenArtwork");
		Screens.find(page(main), "Dawn").performClick();
		View miniPlayer = Screens.find(main.getWindow().getDecorView(), "progress");
		until(() -> shownWidth(Screens.first(miniPlayer, android.widget.ImageView.class)) == 200);
		assertEquals(null, lockScreenArt());

		// With showArtwork toggled, album cards show no bitmap at all.
		settings(main, "showArtwork");
		tab(main, "Albums");
		until(() -> shownWidth(image(main, "Sea Songs")) == -1);
		assertEquals(-1, shownWidth(image(main, "Night Walk")));
	}

	@Test
	public void webProvidersFindTheOtherCoversAndTheirUrlsAreCached() throws Exception {
		File images = java.nio.file.Files.createTempDirectory("catalogue").toFile();
		java.util.Map<String, File> spotify = new java.util.HashMap<>();
		// Catalogue keys take the forms "album:Album/Artist" and "artist:Artist"; each image has
		// its own size, so its source can be identified.
		spotify.put("album:Sea Songs/Ana Lima", jpeg(new File(images, "sea.jpg"), 230));
		spotify.put("artist:Bruno Reis", jpeg(new File(images, "bruno.jpg"), 220));
		java.util.Map<String, File> itunes = new java.util.HashMap<>();
		itunes.put("album:Night Walk/Bruno Reis", jpeg(new File(images, "night.jpg"), 240));
		// Device.webArtwork returns the two servers in the same order as the maps passed in.
		artworkserver.CatalogueServer[] servers = Device.webArtwork(spotify, itunes);
		artworkserver.CatalogueServer spotifyServer = servers[0];
		artworkserver.CatalogueServer itunesServer = servers[1];
		try {
			Device.start(true);
			settle();
			Activity main = Device.top();

			// Spotify first, then iTunes; a name in neither catalogue finds nothing
			until(() -> shownWidth(image(main, "Sea Songs")) == 230 && shownWidth(image(main, "Night Walk")) == 240);
			assertEquals(-1, shownWidth(image(main, "Morning Light")));
			SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("player.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			// Every column of every row is collected as a string, so the check does not depend on
			// column names.
			Cursor c = db.rawQuery("SELECT * FROM album_image", null);
			java.util.List<String> urls = new java.util.ArrayList<>();
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					urls.add(String.valueOf(c.getString(i)));
				}
			}
			c.close();
			// The cached URLs use each server's address, and the two catalogues put the image size
			// into their paths differently.
			assertTrue(urls.toString(), urls.contains(spotifyServer.address() + "/images/640/sea.jpg"));
			assertTrue(urls.toString(), urls.contains(itunesServer.address() + "/images/640x640/night.jpg"));

			tab(main, "Artists");
			// Opening the Artists tab starts the artist lookup, which must find the first
			// catalogue's 220-pixel image.
			until(() -> shownWidth(image(main, "Bruno Reis")) == 220);
			c = db.rawQuery("SELECT * FROM artist_image", null);
			urls.clear();
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					urls.add(String.valueOf(c.getString(i)));
				}
			}
			c.close();
			db.close();
			assertTrue(urls.toString(), urls.contains(spotifyServer.address() + "/images/640/bruno.jpg"));

			// the tag editor's "download from the internet" stages the providers' image until Save
			tab(main, "Albums");
			Activity editor = rowMenu(main, "Night Walk", R.id.edit_tag);
			editor.findViewById(R.id.image).performClick();
			settle();
			choose(editor, R.string.download_internet);
			// The downloaded 240-pixel image is only staged: the MediaStore still has no art for
			// the album.
			until(() -> ((TagImageActivity) editor).coverBitmap != null);
			assertEquals(240, ((TagImageActivity) editor).coverBitmap.getWidth());
			assertEquals(null, albumArt(editor, "Night Walk"));
		} finally {
			// Both servers are stopped even when an assertion fails.
			spotifyServer.stop();
			itunesServer.stop();
		}
	}

	@Test
	public void offWiFiNothingIsDownloadedUntilWiFiOnlyIsTurnedOff() throws Exception {
		java.util.Map<String, File> spotify = new java.util.HashMap<>();
		spotify.put("album:Sea Songs/Ana Lima", jpeg(new File(java.nio.file.Files.createTempDirectory("catalogue").toFile(), "sea.jpg"), 230));
		artworkserver.SpotifyServer spotifyServer = new artworkserver.SpotifyServer(spotify);
		try {
			android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
			// The spotifyServer preference points the app at the local server.
			android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("spotifyServer", spotifyServer.address()).commit();
			// Null Wi-Fi network info makes the device look off Wi-Fi, so with the default
			// settings nothing is downloaded and Sea Songs shows no bitmap.
			shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
			Device.start(true);
			settle();
			Activity main = Device.top();
			settle();
			assertEquals(-1, shownWidth(image(main, "Sea Songs")));

			// the cards already bound keep their placeholder; a screen that loads the cover now downloads it
			settings(main, "downloadWiFi");
			Activity editor = rowMenu(main, "Sea Songs", R.id.edit_tag);
			until(() -> shownWidth(editor.findViewById(R.id.image)) == 230);
		} finally {
			spotifyServer.stop();
		}
	}
}
