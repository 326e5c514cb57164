/*
 * Exercises MusicService through the paths a device uses: taps on the Songs tab, command intents
 * started with the "com.draravel.play.cmd" action, notification PendingIntents, media keys,
 * broadcasts and audio-focus callbacks. Each test starts the app through songsTab or
 * playFromSongs, which store the activity controller in the static mainScreen so later steps can
 * send the app to the background. The running service is read from Device.service. After every
 * command the main looper is idled, so the service's handlers have run before its state, queue,
 * index and position are asserted. Time passes only through advance, except where the sleep timer
 * waits on the wall clock. Tests that need gapless playback off write that preference before
 * starting playback.
 */
package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draravel.play.music.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PlaybackState;
import unnamed.R;
import unnamed.RepeatMode;
import unnamed.SongStrings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {

	/**
	 * The queue built by tapping any song; indices 2, 3, 4 and 5 hold Harbor, Late Train, Noon and
	 * Tide, whose durations the tests read by index.
	 */
	private static final List<String> BY_TITLE = Arrays.asList("Blue Night", "Dawn", "Harbor", "Late Train", "Noon", "Tide");

	/** The main screen as the app started it. */
	private static ActivityController<MainActivity> mainScreen;

	/** Starts the app, opens the Songs tab and returns the main screen. */
	private static Activity songsTab() throws Exception {
		mainScreen = Device.start(true);
		Screens.settle();
		Activity main = Device.top();
		Screens.tab(main, "Songs");
		return main;
	}

	/** Starts the app and taps the song with the given title on the Songs tab. */
	private static MusicService playFromSongs(String title) throws Exception {
		return playFromSongs(title, null);
	}

	/**
	 * As above, and adds to the given list the players that playback creates, after the
	 * equalizer's probe at the service's start.
	 */
	private static MusicService playFromSongs(String title, final List<ShadowMediaPlayer> players) throws Exception {
		Activity main = songsTab();
		if (players != null) {
			// The listener is set after the app has started, so the equalizer's probe player is
			// not counted; the list then holds the playing player and any player prepared ahead.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		}
		Screens.find(main.getWindow().getDecorView(), title).performClick();
		Screens.settle();
		return Device.service.get();
	}

	/** Sends a command to the service as the notification, widget and receiver do. */
	private static void command(String command) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicService.class);
		// The service sorts these intents by this action and reads the command name from the
		// "command" extra.
		intent.setAction("com.draravel.play.cmd");
		intent.putExtra("command", command);
		RuntimeEnvironment.getApplication().startService(intent);
		// Idling right after starting the service makes the command's effect visible to the next
		// assertion.
		Device.idle();
	}

	/** Lets the given time pass on the device's clock. */
	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Device.idle();
	}

	private static String current(MusicService service) {
		// The title at the service's queue index, that is, the song now loaded.
		return service.getQueue().get(service.getQueueIndex()).title;
	}

	private static void gapless(boolean on) {
		// commit writes synchronously, so the service sees the new value on its next read.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("gaplessPlayback", on).commit();
	}

	/** Opens the row menu of the song with the given title and picks the item. */
	private static void songMenu(Activity activity, String title, int itemId) throws Exception {
		View row = Screens.find(activity.getWindow().getDecorView(), title);
		Screens.find(row, "button").performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup is taken as the latest PopupMenu, and its listener is called directly with the
		// chosen item instead of tapping the popup's view.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		Screens.settle();
	}

	@Test
	public void transportPlaysPausesSkipsAndPlaysOnInOrder() throws Exception {
		gapless(false);
		MusicService service = playFromSongs("Harbor");
		assertEquals(BY_TITLE, Screens.titles(service.getQueue()));
		assertEquals("Harbor", current(service));
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());

		command("pause");
		assertEquals(PlaybackState.STATE_PAUSED, service.getState());
		command("play");
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		command("next");
		assertEquals("Late Train", current(service));
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		// within the first 5 s, previous goes to the song before
		command("back");
		assertEquals("Harbor", current(service));

		// skipTo seeks to 1000 ms into Harbor.
		service.skipTo(1000);
		Device.idle();
		// a frame drawn meanwhile moves the device's clock on by a few ms
		assertEquals(1000, service.getPlaybackPosition(), 100);

		// Harbor plays to its end and Late Train begins
		long left = service.getQueue().get(2).duration - 1000;
		advance(left + 100);
		assertEquals("Late Train", current(service));
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		advance(500);
		// A position above 0 shows Late Train is actually advancing, not just loaded at its start.
		assertTrue(service.getPlaybackPosition() > 0);
	}

	@Test
	public void previousRestartsTheSongAfterFiveSeconds() throws Exception {
		Activity main = songsTab();
		// songs long enough to play past 5 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Screens.find(main.getWindow().getDecorView(), "Harbor").performClick();
		Screens.settle();
		MusicService service = Device.service.get();
		advance(6000);
		assertTrue(service.getPlaybackPosition() > 5000);
		command("back");
		assertEquals("Harbor", current(service));
		// Past 5 s, back seeks Harbor to its start instead of changing song; a second back, now
		// near the start, moves to Dawn.
		assertTrue(service.getPlaybackPosition() < 1000);
		command("back");
		assertEquals("Dawn", current(service));
	}

	@Test
	public void shuffleKeepsTheSongFirstAndRepeatFollowsTheMode() throws Exception {
		gapless(false);
		MusicService service = playFromSongs("Harbor");

		command("widget_shuffle");
		assertTrue(service.isActive());
		// Shuffle moves the playing song to index 0 while keeping all six titles in the queue.
		assertEquals(0, service.getQueueIndex());
		assertEquals("Harbor", current(service));
		assertEquals(6, service.getQueue().size());
		assertEquals(new java.util.HashSet<>(BY_TITLE), new java.util.HashSet<>(Screens.titles(service.getQueue())));

		command("widget_shuffle");
		assertFalse(service.isActive());
		// Turning shuffle off restores title order, and the index follows Harbor back to its
		// place.
		assertEquals(BY_TITLE, Screens.titles(service.getQueue()));
		assertEquals("Harbor", current(service));

		// getPlayQueue is compared with RepeatMode values; each widget_repeat command steps
		// through NONE, ALL and ONE, then back to NONE.
		assertEquals(RepeatMode.REPEAT_NONE, service.getPlayQueue());
		command("widget_repeat");
		assertEquals(RepeatMode.REPEAT_ALL, service.getPlayQueue());
		command("widget_repeat");
		assertEquals(RepeatMode.REPEAT_ONE, service.getPlayQueue());

		// repeat one: the same song again
		advance(service.getQueue().get(2).duration + 100);
		assertEquals("Harbor", current(service));
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());

		// repeat all: the last song is followed by the first
		command("widget_repeat");
		command("widget_repeat");
		assertEquals(RepeatMode.REPEAT_ALL, service.getPlayQueue());
		// From Harbor, each back within 5 s goes one song earlier: Dawn, Blue Night, then a wrap
		// from the first song to the last, Tide.
		command("back");
		command("back");
		command("back");
		assertEquals("Tide", current(service));
		advance(service.getQueue().get(5).duration + 100);
		assertEquals("Blue Night", current(service));
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());

		// repeat off: the end of the queue stops on the first song
		command("widget_repeat");
		command("widget_repeat");
		assertEquals(RepeatMode.REPEAT_NONE, service.getPlayQueue());
		command("back");
		assertEquals("Tide", current(service));
		advance(service.getQueue().get(5).duration + 100);
		assertEquals("Blue Night", current(service));
		// With repeat off, the end of the queue still moves the index to the first song but leaves
		// the player stopped.
		assertEquals(PlaybackState.STATE_STOPPED, service.getState());
	}

	@Test
	public void queuePlayNextAddRemoveClearAndReorder() throws Exception {
		Activity main = songsTab();
		Screens.find(main.getWindow().getDecorView(), "Dawn").performClick();
		Screens.settle();
		MusicService service = Device.service.get();

		songMenu(main, "Tide", R.id.play_next);
		// Play next inserts right after the playing Dawn at index 1, so Tide lands at 2 and the
		// queue grows from 6 to 7.
		assertEquals("Tide", service.getQueue().get(2).title);
		assertEquals(7, service.getQueue().size());

		songMenu(main, "Noon", R.id.add2queue);
		assertEquals(8, service.getQueue().size());
		// Add to queue appends at the end, index 7 of the now 8 entries.
		assertEquals("Noon", service.getQueue().get(7).title);
		// The toast's text is built by SongStrings for a count of one song.
		assertEquals(SongStrings.addSongToQueueText(main.getResources(), 1), ShadowToast.getTextOfLatestToast());

		// the queue screen: remove a song, clear all but the playing song
		main.startActivity(new Intent(main, QueueActivity.class));
		Activity queue = Device.top();
		Screens.settle();
		songMenu(queue, "Late Train", R.id.menu_remove_queue);
		// Removing Late Train leaves seven entries; Dawn stays current at index 1.
		assertEquals(Arrays.asList("Blue Night", "Dawn", "Tide", "Harbor", "Noon", "Tide", "Noon"), Screens.titles(service.getQueue()));
		assertEquals("Dawn", current(service));
		// a row dragged from the end to the top
		((com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter<?>) ReflectionHelpers
				.getField(queue, "adapter")).onMoveItem(6, 0);
		assertEquals(Arrays.asList("Noon", "Blue Night", "Dawn", "Tide", "Harbor", "Noon", "Tide"), Screens.titles(service.getQueue()));
		assertEquals("Dawn", current(service));
		queue.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_clear_queue));
		Screens.settle();
		// Clearing keeps only the playing song, which then sits at index 0.
		assertEquals(Arrays.asList("Dawn"), Screens.titles(service.getQueue()));
		assertEquals(0, service.getQueueIndex());
	}

	@Test
	public void theQueueIsSavedOnPauseAndRestoredByANewService() throws Exception {
		gapless(false);
		MusicService service = playFromSongs("Noon");
		// Shuffle puts Noon at index 0, and one widget_repeat sets REPEAT_ALL.
		command("widget_shuffle");
		command("widget_repeat");
		service.skipTo(1200);
		Device.idle();
		List<String> order = Screens.titles(service.getQueue());
		command("pause");
		// The position is read after the pause, so the restored service's position can be compared
		// exactly.
		long position = service.getPlaybackPosition();
		assertTrue(position >= 1200);

		// A second service instance built by Robolectric has only saved state to start from, so
		// equal order, index, position, shuffle and repeat show that all five were saved by the
		// pause.
		MusicService restored = Robolectric.buildService(MusicService.class).create().get();
		assertEquals(order, Screens.titles(restored.getQueue()));
		assertEquals(0, restored.getQueueIndex());
		assertEquals("Noon", current(restored));
		assertEquals(position, restored.getPlaybackPosition());
		assertTrue(restored.isActive());
		assertEquals(RepeatMode.REPEAT_ALL, restored.getPlayQueue());

		// the saved shuffle order turns back into the original one
		restored.onStartCommand(new Intent(restored, MusicService.class).setAction("com.draravel.play.cmd")
				.putExtra("command", "widget_shuffle"), 0, 0);
		// Turning shuffle off on the restored service gives back title order, so the unshuffled
		// order was saved as well.
		assertEquals(BY_TITLE, Screens.titles(restored.getQueue()));
	}

	/** Fires a notification or widget button as the system does: its command reaches the service. */
	private static void press(android.app.PendingIntent intent) {
		// getSavedIntent returns the intent wrapped in the PendingIntent; starting it delivers the
		// command the same way the system would.
		RuntimeEnvironment.getApplication().startService(shadowOf(intent).getSavedIntent());
		Device.idle();
	}

	private static Notification.Action action(Notification n, int titleId) {
		String title = RuntimeEnvironment.getApplication().getString(titleId);
		for (Notification.Action a : n.actions) {
			// Actions are matched by their label, compared through contentEquals with the string
			// resource's text.
			if (title.contentEquals(a.title)) {
				return a;
			}
		}
		// Fails the test with the missing label when no action has that title.
		throw new AssertionError("no action " + title);
	}

	@Test
	public void theNotificationShowsTheSongAndItsButtonsReachTheService() throws Exception {
		gapless(false);
		MusicService service = playFromSongs("Harbor");
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the main screen is in front, no notification with id 100 is posted.
		assertNull(shadowOf(nm).getNotification(100));

		// the user leaves the app while the song plays
		mainScreen.pause().stop();
		Screens.settle();
		// After the activity stops, 300 ms must pass before the notification with id 100 appears.
		advance(300);
		Screens.settle();
		Notification n = shadowOf(nm).getNotification(100);
		assertNotNull(n);
		assertEquals("Harbor", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Ana Lima", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The test uses next, previous, repeat, shuffle and play/pause; after the rebuild the
		// repeat action sits at index 4.
		assertEquals(5, n.actions.length);
		assertEquals("playback", n.getChannelId());
		assertNotNull(nm.getNotificationChannel("playback"));
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		press(action(n, R.string.next).actionIntent);
		assertEquals("Late Train", current(service));
		press(action(n, R.string.previous).actionIntent);
		assertEquals("Harbor", current(service));
		// The action labelled repeat_off switches the mode to REPEAT_ALL; the rebuilt notification
		// then labels it repeat_all.
		press(action(n, R.string.repeat_off).actionIntent);
		assertEquals(RepeatMode.REPEAT_ALL, service.getPlayQueue());
		press(action(n, R.string.shuffle_off).actionIntent);
		assertTrue(service.isActive());
		press(action(n, R.string.pause).actionIntent);
		assertEquals(PlaybackState.STATE_PAUSED, service.getState());
		Screens.settle();
		n = shadowOf(nm).getNotification(100);
		assertNotNull(n);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.repeat_all), String.valueOf(n.actions[4].title));
		press(action(n, R.string.play).actionIntent);
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());

		// before Android N the notification has its own views: a play/pause rebuild keeps the artwork
		unnamed.RemoteNotificationCreator views = new unnamed.RemoteNotificationCreator();
		com.draravel.play.model.Song song = service.getQueue().get(service.getQueueIndex());
		// Built once as playing, given a 3×3 artwork bitmap, then rebuilt as paused; inflating the
		// rebuilt contentView and finding an image 3 pixels wide shows the artwork is kept.
		views.buildNotification(service, false, null, song, true);
		views.updateArtwork(service, android.graphics.Bitmap.createBitmap(3, 3, android.graphics.Bitmap.Config.ARGB_8888));
		android.widget.ImageView image = views.buildNotification(service, false, null, song, false).contentView.apply(service, null).findViewById(R.id.image);
		assertEquals(3, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// the tap opens the player; swiping the notification away closes the service
		assertEquals(PlayerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The delete intent is what fires when the notification is swiped away.
		press(n.deleteIntent);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(nm).getNotification(100));
	}

	@Test
	public void anIdleServiceStopsItselfInTheBackground() throws Exception {
		MusicService service = playFromSongs("Harbor");
		command("pause");
		mainScreen.pause().stop();
		Screens.settle();
		advance(300);
		// Paused and in the background, the service has stopped itself after 300 ms.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** Opens the sleep timer from the main menu. */
	private static AlertDialog sleepTimerDialog() throws Exception {
		// The menu item is passed straight to onOptionsItemSelected on the top activity, without
		// opening the menu.
		Device.top().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_timer));
		Screens.settle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void theSleepTimerDialogSetsShowsAndStopsTheTimer() throws Exception {
		MusicService service = playFromSongs("Harbor");
		AlertDialog dialog = sleepTimerDialog();
		// The positive button stays disabled until a duration is chosen.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		Screens.find(dialog.getWindow().getDecorView(), "1").performClick();
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
		assertEquals(SongStrings.sleepTimerText(dialog.getContext().getResources(), 1), ShadowToast.getTextOfLatestToast());
		// getPosition holds the timer's remaining milliseconds here; choosing "1" sets one minute,
		// so after settling the value lies above 55000 and at most 60000.
		assertTrue(service.getPosition() > 55000 && service.getPosition() <= 60000);

		// while it runs, the dialog counts down and offers Stop
		dialog = sleepTimerDialog();
		TextView remaining = dialog.findViewById(R.id.remaining_time);
		assertTrue(remaining.isShown());
		assertTrue(remaining.getText().toString().matches("0:0[01]:[0-9][0-9]"));
		assertEquals(dialog.getContext().getString(R.string.stop), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
		// Stop resets the value to -1 and lets the song keep playing.
		assertEquals(-1, service.getPosition());
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
	}

	@Test
	public void withTheBoxTickedTheSleepTimerStopsAtTheEndOfTheSongAndNothingIsPreparedPastIt() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		MusicService service = playFromSongs("Harbor", players);
		AlertDialog dialog = sleepTimerDialog();
		Screens.find(dialog.getWindow().getDecorView(), "1").performClick();
		((CheckBox) dialog.findViewById(R.id.play_last)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
		// Two players: Harbor's and the one prepared ahead before the timer was set.
		assertEquals(2, players.size());
		// the timer runs on the wall clock: a minute passes, and the song still plays
		while (service.getPosition() > 0) {
			// The loop polls on real time until the timer's remaining value reaches 0; the extra
			// 500 ms and the idle let its expiry be handled.
			Thread.sleep(250);
		}
		Thread.sleep(500);
		Device.idle();
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		assertEquals("Harbor", current(service));

		// the next song would be cut off, so it is not prepared ahead
		command("next");
		assertEquals("Late Train", current(service));
		assertEquals(2, players.size());
		// The player that had been prepared ahead is now released, and no new player appears for
		// Late Train.
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		// at the end of the song playback stops
		advance(service.getQueue().get(3).duration + 100);
		assertEquals(PlaybackState.STATE_STOPPED, service.getState());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void headsetClicksWithin600msPlayPauseSkipAndGoBack() throws Exception {
		gapless(false);
		MusicService service = playFromSongs("Harbor");
		headset(1);
		assertEquals(PlaybackState.STATE_PAUSED, service.getState());
		headset(2);
		assertEquals("Late Train", current(service));
		headset(3);
		assertEquals("Harbor", current(service));
		headset(1);
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		// Single media keys need no click window: next skips at once and stop makes the service
		// stop itself.
		Device.mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Late Train", current(service));
		Device.mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private static void headset(int clicks) {
		// Clicks come 100 ms apart, then 600 ms pass after the last so the count is final; the
		// test shows one click toggles play, two skip and three go back.
		for (int i = 0; i < clicks; i++) {
			Device.mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
			advance(100);
		}
		advance(600);
	}

	@Test
	public void theMediaSessionCarriesTheSongAndTheActions() throws Exception {
		MusicService service = playFromSongs("Harbor");
		// The service's private session is read by reflection.
		MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
		assertTrue(session.isActive());
		// the metadata as the session keeps it for its controllers (the host has no system session service)
		MediaMetadataCompat meta = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
		assertEquals("Harbor", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		assertEquals("Ana Lima", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		assertEquals("Sea Songs", meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
		// 3 and 6 match Harbor's one-based place in the six-song queue.
		assertEquals(3, meta.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
		assertEquals(6, meta.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS));
		PlaybackStateCompat state = session.getController().getPlaybackState();
		assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
		long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
				| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
				| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
				| PlaybackStateCompat.ACTION_SEEK_TO
				| PlaybackStateCompat.ACTION_STOP;
		// Masking checks that these five actions are all set while allowing others.
		assertEquals(actions, state.getActions() & actions);
		command("pause");
		assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getController().getPlaybackState().getState());
	}

	@Test
	public void focusLossPausesTransientLossResumesDuckingLowersAndNoisyPauses() throws Exception {
		MusicService service = playFromSongs("Harbor");
		// The becoming-noisy broadcast pauses playback as if headphones were unplugged.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Device.idle();
		assertEquals(PlaybackState.STATE_PAUSED, service.getState());
		command("play");
		AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// The listener is taken from the service's last focus request and called directly.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlaybackState.STATE_PAUSED, service.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Device.idle();
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		// Ducking keeps playback going, and the gain that follows keeps it going too.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		// A full focus loss pauses, and the test shows the next gain resumes it as well.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(PlaybackState.STATE_PAUSED, service.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
	}

	@Test
	public void scrobblerBroadcastsStartPauseResumeAndComplete() throws Exception {
		gapless(false);
		Application app = RuntimeEnvironment.getApplication();
		MusicService service = playFromSongs("Harbor");
		command("pause");
		command("play");
		advance(service.getQueue().get(2).duration + 100);
		List<String> sent = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Only actions starting with "s.fm" are kept, each reduced to its action, track extra
			// and playing extra.
			if (i.getAction() != null && i.getAction().startsWith("s.fm")) {
				sent.add(i.getAction() + " " + i.getStringExtra("track") + " " + i.getBooleanExtra("playing", false));
			}
		}
		// Play, pause and resume of Harbor give one metachanged and two playstatechanged; its end
		// gives a final paused state for Harbor, then metachanged for Late Train.
		assertEquals(Arrays.asList("s.fmstereo3.metachanged Harbor true", "s.fmstereo3.playstatechanged Harbor false",
				"s.fmstereo3.playstatechanged Harbor true", "s.fmstereo3.playstatechanged Harbor false",
				"s.fmstereo3.metachanged Late Train true"), sent);

		// the simple scrobbler's broadcast, as the setting chooses
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scrobble", "simple.S FM").commit();
		command("pause");
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("s.fmstereo3.notify.playstatechanged", last.getAction());
		assertEquals(2, last.getIntExtra("state", -1));
		assertEquals("Late Train", last.getStringExtra("track"));
	}

	private static void broken(String path) throws IOException {
		// The canonical path makes the DataSource string match the one the service builds, so the
		// exception is attached to the right file.
		File music = new File(Environment.getExternalStorageDirectory(), "Music").getCanonicalFile();
		// Preparing that data source then throws an IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(
				new File(music, path).getPath()), new IOException("broken"));
	}

	@Test
	public void aFailingFileIsSkippedAndTooManyFailuresStop() throws Exception {
		gapless(false);
		Activity main = songsTab();
		MusicService service = Device.service.get();
		// Only Late Train is broken before playback starts.
		broken("Bruno Reis/02 Late Train.mp3");
		Screens.find(main.getWindow().getDecorView(), "Harbor").performClick();
		Screens.settle();
		// From Harbor, next skips the failing Late Train and plays Noon.
		command("next");
		assertEquals("Noon", current(service));
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());

		// every file fails: after one pass round the queue, playback stops with the toast
		for (String path : new String[]{"Ana Lima/01 Dawn.mp3", "Ana Lima/01 Harbor.mp3", "Ana Lima/02 Noon.mp3",
				"Ana Lima/02 Tide.mp3", "Bruno Reis/01 Blue Night.mp3"}) {
			broken(path);
		}
		// REPEAT_ALL lets next wrap round; with every file failing, one pass through the queue
		// ends in the stopped state and the toast.
		command("widget_repeat");
		command("next");
		assertEquals(PlaybackState.STATE_STOPPED, service.getState());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("songs can not be played"));
	}

	@Test
	public void aPlayCommandSoonAfterACarConnectsIsIgnoredWhileTheSettingAsks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MusicService service = playFromSongs("Harbor");
		command("pause");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disableAutoplay", true).commit();
		// The grant lets the receiver read the connected device, whose class is car audio.
		shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
		shadowOf(car).setName("Car");
		shadowOf(car).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		Device.idle();
		// This play command comes right after the car connects, so it is ignored and playback
		// stays paused.
		command("play");
		assertEquals(PlaybackState.STATE_PAUSED, service.getState());
		// the user's own tap still plays
		command("play_pause");
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
		command("pause");
		// With the setting off, the same play command plays again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disableAutoplay", false).commit();
		command("play");
		assertEquals(PlaybackState.STATE_PLAYING, service.getState());
	}

	@Test
	public void gaplessPreparesTheNextSongAhead() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		MusicService service = playFromSongs("Harbor", players);
		// The playing player plus one for the next song.
		assertEquals(2, players.size());
		// The second player holds Late Train at index 3 and is already prepared.
		assertEquals(DataSource.toDataSource(service.getQueue().get(3).path), players.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(1).getState());
		// at the end of Harbor the chained player carries on with Late Train
		advance(service.getQueue().get(2).duration + 100);
		assertEquals("Late Train", current(service));
		// After Harbor completes, a third player is prepared for Noon at index 4.
		assertEquals(3, players.size());
		assertEquals(DataSource.toDataSource(service.getQueue().get(4).path), players.get(2).getDataSource());

		// with the setting off, nothing is prepared ahead
		gapless(false);
		command("next");
		assertEquals("Noon", current(service));
		assertEquals(3, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
	}

	@Test
	public void withGaplessOffTheScreensStillFollowThePlayState() throws Exception {
		gapless(false);
		Activity main = songsTab();
		Screens.find(main.getWindow().getDecorView(), "Harbor").performClick();
		Screens.settle();
		View play = main.findViewById(R.id.button2);
		// The play button's content description switches between the pause and play strings as the
		// state changes.
		assertEquals(main.getString(R.string.pause), String.valueOf(play.getContentDescription()));
		command("pause");
		Screens.settle();
		assertEquals(main.getString(R.string.play), String.valueOf(play.getContentDescription()));
	}
}
