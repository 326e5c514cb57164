/*
 * Exercises casting end to end under Robolectric: each test starts the app, plays a sample from
 * the Songs tab through PlayerTest.playFromSongs, connects via the toolbar's cast button and its
 * chooser, then inspects CastPlayer's singleton, MusicService fields read by reflection, and the
 * loopback HTTP server through HttpURLConnection. The helpers keep no state of their own; it lives
 * in Device, MusicService and CastPlayer, and Device.newProcess runs after each test. Waiting is
 * layered: Screens.settle for queued work, received for the receiver's fetch, pass for device
 * time. Two tests rely on the queue order Dawn, Harbor, Late Train.
 */
package com.draravel.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;
import com.google.android.gms.cast.MediaInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import unnamed.CastPlayer;
import unnamed.R;

/**
 * Casting from the app's start, on a device that has Play services: the cast button, the switch of
 * MusicService to the cast device, the HTTP server that feeds the receiver (CastPlayer's device,
 * which fetches the song over loopback), the controller dialog and the way back to local playback.
 * The device's clock moves on a little while a test waits for the receiver, so the receiver is
 * paused where positions are compared, and the short sample songs are chosen to outlast the waits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Device.PlayServicesDevice.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CastTest {

	/** A phone with the Play services package but without the Play Store, which the library requires. */
	public static class NoPlayStoreDevice extends Device.PlayServicesDevice {
		/**
		 * Reports no Play Store, so the service must end up with no cast client and the toolbar
		 * with no cast button.
		 */
		@Override
		boolean hasPlayStore() {
			return false;
		}
	}

	@After
	public void endProcess() {
		Device.newProcess();
	}

	/** Starts the app and plays the named song from the Songs tab. */
	private static Activity play(String title) throws Exception {
		// true is the flag AppLauncher passes when storage is not denied.
		Device.start(true);
		return PlayerTest.playFromSongs(title, false);
	}

	private static View castButton(View v) {
		// String.valueOf turns a missing description into "null", so such views never match
		// instead of throwing; a hidden view is passed over but its children are still searched.
		if ("Cast".contentEquals(String.valueOf(v.getContentDescription())) && v.getVisibility() == View.VISIBLE) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = castButton(((ViewGroup) v).getChildAt(i));
				// Depth first: the first visible match in child order wins, and null means nothing
				// matched.
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the cast button of the toolbar and chooses the device in the chooser. */
	private static void connect(Activity main) throws Exception {
		View button = castButton(main.getWindow().getDecorView());
		assertNotNull("cast button", button);
		button.performClick();
		Screens.settle();
		// The chooser is the latest dialog, an AlertDialog whose first list row must read "Cast
		// device".
		ListView devices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Cast device", ((TextView) devices.getChildAt(0)).getText().toString());
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		// After choosing, the receiver is given the current song, as
		// theReceiverPlaysTheQueueFromTheServer checks, so wait for its fetch.
		received();
	}

	/** Waits (on the real clock) while the receiver fetches what it was told to play. */
	private static void received() throws Exception {
		Screens.settle();
		// At most 50 extra settles; the loop stops as soon as the state leaves 4 and returns
		// without failing if it never does.
		for (int i = 0; i < 50 && CastPlayer.getInstance().getPlaybackState() == 4; i++) {
			Screens.settle();
		}
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own runtime class, not
		// inherited ones, and setAccessible lets the test read private service fields.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void castButtonConnectsAndTheServiceCasts() throws Exception {
		Activity main = play("Harbor");
		connect(main);
		MusicService service = Device.service.get();
		assertTrue(CastPlayer.getInstance().isConnected());
		// The playback implementation is checked by simple class name: CastMusicPlayer when
		// casting, LocalMusicPlayer otherwise.
		assertEquals("CastMusicPlayer", field(service, "playback").getClass().getSimpleName());
		// the extras the service gave its MediaSession (Robolectric's session keeps none of them)
		assertEquals("Cast device", ((Bundle) field(service, "sessionExtras")).getString("com.draravel.pulsar.CAST_NAME"));
	}

	/** The song the service is at. */
	private static Song current() {
		MusicService service = Device.service.get();
		// Index into the service's queue; the tests rely on it moving as songs advance or are
		// skipped.
		return service.getQueue().get(service.getQueueIndex());
	}

	private static View miniPlayer(Activity main, int id) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.player).getView().findViewById(id);
	}

	/** Lets the given time pass on the device's clock. */
	private static void pass(long ms) throws Exception {
		// Advances Robolectric's main-looper clock and runs the tasks that fall due, then waits
		// for any receiver fetch they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		received();
	}

	private static HttpURLConnection get(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Without a range the server is expected to answer 200 with the whole file.
		if (range != null) c.setRequestProperty("Range", range);
		return c;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Reads in 8 KiB blocks until read returns -1, then closes the stream.
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** The device's media store has a cover for the song's album (the samples embed none). */
	private static byte[] cover(Song song) throws Exception {
		File file = new File(new File(song.path).getParentFile(), "cover.png");
		// A 4 by 4 red PNG, whose width theControllerDialogShowsTheRemoteSongAndToggles checks to
		// tell this cover from any other image.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues values = new ContentValues();
		values.put("album_id", song.albumId);
		values.put("_data", file.getPath());
		// Registers the file as the album's art row in the media provider, keyed by album_id; the
		// returned bytes are what the server's artwork URL must send.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void theReceiverPlaysTheQueueFromTheServer() throws Exception {
		Activity main = play("Dawn");
		connect(main);
		CastPlayer device = CastPlayer.getInstance();
		MediaInfo media = device.getRemoteMediaInfo();
		assertEquals("Dawn", media.getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));
		assertTrue(media.getContentId(), media.getContentId().matches("http://127\\.0\\.0\\.1:\\d+/music/" + current().id));
		// Right after connecting the state is 2; button2 toggles it to 3 and back.
		assertEquals(2, device.getPlaybackState());

		miniPlayer(main, R.id.button2).performClick();
		Screens.settle();
		assertEquals(3, device.getPlaybackState());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// One volume-up press must leave the receiver's volume at 0.55; the tolerance absorbs
		// double rounding.
		assertEquals(0.55, device.getVolume(), 1e-9);
		miniPlayer(main, R.id.button2).performClick();
		Screens.settle();
		assertEquals(2, device.getPlaybackState());

		// button3 moves to the next queued song, Harbor after Dawn.
		miniPlayer(main, R.id.button3).performClick();
		received();
		assertEquals("Harbor", current().title);
		assertEquals(2, device.getPlaybackState());
		assertTrue(device.getRemoteMediaInfo().getContentId().endsWith("/music/" + current().id));

		// the receiver's status (the song finished) reaches the service, which plays on
		pass(current().duration - device.getCurrentPosition() + 50);
		assertEquals("Late Train", current().title);
		assertEquals("Late Train", device.getRemoteMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));
		assertEquals(2, device.getPlaybackState());

		// Toggles the state to 3 before seeking, so the position stays put while it is compared.
		miniPlayer(main, R.id.button2).performClick();
		((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.player).getView().performClick();
		Screens.settle();
		Activity player = Device.top();
		Screens.settle();
		View slider = player.findViewById(R.id.slider);
		long t = SystemClock.uptimeMillis();
		// A tap at the slider's horizontal middle seeks; the receiver must then sit at 1000 ms,
		// still in state 3.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 1, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 1, 0));
		Screens.settle();
		assertEquals(3, device.getPlaybackState());
		assertEquals(1000, device.getCurrentPosition());
	}

	@Test
	public void theServerServesByteRangesAndArtwork() throws Exception {
		Activity main = play("Tide");
		byte[] cover = cover(current());
		connect(main);
		MediaInfo media = CastPlayer.getInstance().getRemoteMediaInfo();
		byte[] file = Files.readAllBytes(new File(current().path).toPath());

		// The inclusive range 10-19 is ten bytes, answered 206 with Content-Range "bytes
		// 10-19/LENGTH" and equal to copyOfRange(file, 10, 20), whose end is exclusive.
		HttpURLConnection part = get(media.getContentId(), "bytes=10-19");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 10-19/" + file.length, part.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(file, 10, 20), read(part.getInputStream()));

		// An open range runs to the end of the file.
		HttpURLConnection rest = get(media.getContentId(), "bytes=100-");
		assertEquals(206, rest.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(file, 100, file.length), read(rest.getInputStream()));
		// An end past the file is clamped: for a 5000-byte file, "bytes=100-10000" answers "bytes
		// 100-4999/5000".
		HttpURLConnection past = get(media.getContentId(), "bytes=100-" + file.length * 2);
		assertEquals("bytes 100-" + (file.length - 1) + "/" + file.length, past.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(file, 100, file.length), read(past.getInputStream()));

		HttpURLConnection whole = get(media.getContentId(), null);
		assertEquals(200, whole.getResponseCode());
		assertArrayEquals(file, read(whole.getInputStream()));

		// A start equal to the length lies past the last byte and gets 416; an id with no song
		// gets 404.
		assertEquals(416, get(media.getContentId(), "bytes=" + file.length + "-").getResponseCode());
		assertEquals(404, get(media.getContentId().replaceAll("/music/.*", "/music/999999"), null).getResponseCode());

		// The metadata's first image URL must serve the PNG written by cover, with content type
		// image/png.
		HttpURLConnection art = get(media.getMetadata().getImages().get(0).getUrl().toString(), null);
		assertEquals(200, art.getResponseCode());
		assertEquals("image/png", art.getContentType());
		assertArrayEquals(cover, read(art.getInputStream()));
	}

	@Test
	public void theControllerDialogShowsTheRemoteSongAndToggles() throws Exception {
		Activity main = play("Noon");
		cover(current()); // the art is the device's own: no web lookup
		connect(main);
		castButton(main.getWindow().getDecorView()).performClick();
		Screens.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		assertEquals("Noon", ((TextView) root.findViewById(R.id.text1)).getText().toString());
		assertEquals(current().artist, ((TextView) root.findViewById(R.id.text2)).getText().toString());
		ImageView art = root.findViewById(R.id.icon);
		// Up to 40 rounds of 50 ms real sleep plus 20 ms device time, about two seconds of real
		// waiting at most, before the assertion below fails.
		for (int i = 0; i < 40 && !(art.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50); // the artwork is read on the loader's threads
			pass(20);
		}
		assertEquals(4, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth()); // the album's cover
		root.findViewById(R.id.play).performClick();
		Screens.settle();
		assertEquals(3, CastPlayer.getInstance().getPlaybackState());
		// The play control stays visible after the toggle.
		assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
		root.findViewById(R.id.play).performClick();
		Screens.settle();
		assertEquals(2, CastPlayer.getInstance().getPlaybackState());
	}

	@Test
	public void stopCastingGoesBackToLocalPlaybackAtTheSamePlace() throws Exception {
		Activity main = play("Tide");
		connect(main);
		// 800 ms of device time, then a button2 toggle so the position no longer moves before it
		// is read.
		pass(800);
		miniPlayer(main, R.id.button2).performClick();
		Screens.settle();
		// at is at least 800 because the receiver kept playing through the passed time.
		long at = CastPlayer.getInstance().getCurrentPosition();
		assertTrue(at >= 800);
		castButton(main.getWindow().getDecorView()).performClick();
		Screens.settle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the dialog's negative button ends casting, the service must be back on
		// LocalMusicPlayer, on the same song, at exactly the cast position.
		Screens.settle();
		MusicService service = Device.service.get();
		assertFalse(CastPlayer.getInstance().isConnected());
		assertEquals("LocalMusicPlayer", field(service, "playback").getClass().getSimpleName());
		assertEquals("Tide", current().title);
		assertEquals(at, service.getPlaybackPosition());
	}

	@Test
	@Config(application = NoPlayStoreDevice.class)
	public void withoutThePlayStoreThereIsNoCastButton() throws Exception {
		Activity main = play("Harbor");
		// No Play Store means neither a toolbar cast button nor a castClient in the service.
		assertNull(castButton(main.getWindow().getDecorView()));
		assertNull(field(Device.service.get(), "castClient"));
	}

	@Test
	public void withoutAnAddressForTheServerPlaybackStaysLocal() throws Exception {
		Activity main = play("Harbor");
		// Removing castHost leaves the server without an address, so the switch to casting must
		// fail.
		PreferenceManager.getDefaultSharedPreferences(main).edit().remove("castHost").commit();
		connect(main);
		assertEquals("LocalMusicPlayer", field(Device.service.get(), "playback").getClass().getSimpleName());
		// startsWith, since the toast may carry more text after the failed-to-connect message.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.ccl_failed_to_connect)));
	}

	@Test
	public void aSongTheReceiverCannotPlayIsSkipped() throws Exception {
		Activity main = play("Dawn");
		connect(main);
		MusicService service = Device.service.get();
		Song harbor = service.getQueue().get(service.getQueueIndex() + 1);
		// Deleting Harbor's file, the next in the queue, leaves the server nothing to send, so the
		// service must skip to Late Train and the receiver must play it.
		assertTrue(new File(harbor.path).delete());
		miniPlayer(main, R.id.button3).performClick();
		received();
		assertEquals("Late Train", current().title);
		assertEquals("Late Train", CastPlayer.getInstance().getRemoteMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));
		assertEquals(2, CastPlayer.getInstance().getPlaybackState());
	}
}
