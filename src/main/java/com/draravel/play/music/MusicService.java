/*
 * Runs a long-lived Android service that owns a play queue, the current index, a shuffle flag and
 * a repeat mode, and drives a PlayerController that is either a local player or a cast player.
 * Commands arrive by three routes: bound clients calling the QueueController methods,
 * PendingIntents handled in onStartCommand, and media buttons or session transport controls
 * handled in MediaButtonCallback. Player callbacks (onStateChanged, onPlayingChanged,
 * onSongChanged, onError) move the queue on, prefetch the next song through rewind, and push state
 * to listeners, widgets, the notification, the media session and the scrobbler. Album and artwork
 * loads run asynchronously, and results meant for the notification, session and artwork listeners
 * are checked against the current song before use. Queue, index, position, shuffle sequence and
 * repeat mode are written to the "music" preferences and read back in onCreate.
 */
package com.draravel.play.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.draravel.play.BaseApplication;
import com.draravel.play.MusicWidget;
import com.draravel.play.model.Album;
import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.CastPlayer;
import unnamed.CastStatusListener;
import unnamed.EventTracker;
import unnamed.MediaLoaders;
import unnamed.PriorityThread;
import unnamed.MediaComparators;
import unnamed.ConnectivityIntents;
import unnamed.AppLog;
import unnamed.EqualizerPresets;
import unnamed.ThreadPools;
import unnamed.ArtworkLoader;
import unnamed.LongList;
import unnamed.WeakMessageHandler;
import unnamed.AppUtils;
import unnamed.Gate;
import unnamed.PlayerDatabaseHelper;
import unnamed.DatabaseHelperProvider;
import unnamed.MediaLibrary;
import unnamed.MusicLibraryQuery;
import unnamed.R;
import unnamed.SongChangedEvent;
import unnamed.PlayStateEvent;
import unnamed.CastMusicPlayer;
import unnamed.LocalMusicPlayer;
import unnamed.QueueController;
import unnamed.ArtworkListener;
import unnamed.SourceListener;
import unnamed.MediaSearchPlayer;
import unnamed.PlayQueueUtils;
import unnamed.PlaybackState;
import unnamed.SleepTimer;
import unnamed.NotificationCreator;
import unnamed.RemoteNotificationCreator;
import unnamed.MediaStyleNotificationCreator;
import unnamed.PlayerController;
import unnamed.RepeatMode;
import unnamed.Scrobbler;
import android.support.v4.app.NotificationManagerCompat;
import unnamed.CastRouteManager;

/**
 * Service to playback music using different kinds of playback implementations.
 *
 */
public class MusicService extends Service implements WeakMessageHandler.MessageListener, Gate, DatabaseHelperProvider,
		QueueController, PlayerController.PlayerListener {

	// Counts headset hook clicks within the detection delay.
	private static int clickCount;

	// Set while the service is stopping; suppresses notification updates.
	private boolean stopRequested;
	// Set when no activity is in front, so the notification is used.
	private boolean inBackground;

	/**
	 * Returned from onBind; LocalBinder.getService hands bound clients this very instance, so they
	 * call the queue and control methods in-process.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Both listener lists are copied before each notification loop, so a listener may add or
	 * remove itself inside its callback without breaking the iteration.
	 */
	private final List<SourceListener> stateListeners = new ArrayList<>();
	private final List<ArtworkListener> artworkListeners = new ArrayList<>();
	/**
	 * getQueue returns this same list, not a copy. A song already present is added as song.copy(),
	 * so one song can appear twice; id lookups then stop at the first match.
	 */
	private final List<Song> queue = new ArrayList<>();
	/**
	 * -1 means no current song. Restoring, removal and reordering can leave it out of range, so
	 * every read of the queue through it is guarded by 0 <= queueIndex < queue.size().
	 */
	private int queueIndex = -1;
	/**
	 * Album of the current song; loaders compare its id with the song's albumId to skip a database
	 * load when consecutive songs share an album.
	 */
	private Album currentAlbum;
	/**
	 * Returned by isActive and persisted. When shuffling, the queue list itself is reordered, and
	 * shuffleSequence holds the id order to go back to.
	 */
	private boolean shuffle = false;
	private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;

	/**
	 * Created in onCreate and released in onDestroy; gets metadata from loadCurrentSongInfo and
	 * the artwork code, and playback state from updateSessionState.
	 */
	private MediaSessionCompat mediaSession;
	/**
	 * The same bundle is edited in place and set on the session again after each change, because
	 * the session does not observe later edits to it.
	 */
	private Bundle sessionExtras;

	/**
	 * The active player, replaced by switchPlayback and set to null in onDestroy, which is why
	 * most methods null-check it.
	 */
	private PlayerController playback;

	/**
	 * Passed to MusicLibraryQuery.recordPlay when a song ends and exposed through
	 * getDatabaseHelper; closed and nulled in onDestroy.
	 */
	private SQLiteOpenHelper database;
	/**
	 * Chosen by API level in onCreate; when it is null, updateNotification and the failure path of
	 * the artwork callback post nothing.
	 */
	private NotificationCreator notificationFactory;

	// a timer to check the playing position of the playback
	private Timer positionTimer;

	/**
	 * Every widget update site checks hasWidgets first, so no widget work is done when none are
	 * placed.
	 */
	private MusicWidget widget = MusicWidget.getInstance();

	/**
	 * Both cast fields stay null unless Play Services are available in onCreate; the cast
	 * callbacks check them before switching players.
	 */
	private CastRouteManager castSessionManager;
	private CastPlayer castClient;

	// Switches between local and cast playback when a cast device connects or disconnects.
	private final CastStatusListener castCallback = new CastStatusListener() {

		@Override
		public void onApplicationConnected(ApplicationMetadata metadata, String sessionId, boolean relaunched) {
			// A connect event that arrives without the cast objects is ignored, so playback stays
			// local.
			if (castClient != null && castSessionManager != null) {
				// Publishes the device name in the session extras under a fixed key;
				// onApplicationDisconnected removes the same key.
				sessionExtras.putString("com.draravel.pulsar.CAST_NAME", castClient.getDeviceName());
				mediaSession.setExtras(sessionExtras);
				CastMusicPlayer castPlayback = new CastMusicPlayer(MusicService.this);
				// The route manager is given the session before switchPlayback so that the session
				// is attached while the new player starts.
				castSessionManager.setMediaSession(mediaSession);
				switchPlayback(castPlayback, true);
				EventTracker.track("network", "cast connect", castClient.getDeviceName());
			}
		}

		@Override
		public void onApplicationDisconnected() {
			sessionExtras.remove("com.draravel.pulsar.CAST_NAME");
			mediaSession.setExtras(sessionExtras);
			// Each disconnect builds a fresh local player; switchPlayback then carries over the
			// position and queue name from the cast player.
			LocalMusicPlayer localPlayback = new LocalMusicPlayer(MusicService.this);
			if (castSessionManager != null) {
				castSessionManager.setMediaSession((MediaSessionCompat) null);
			}
			switchPlayback(localPlayback, false);
		}
	};

	/**
	 * Starts true and changes only when the connectivity receiver fires. updateNetworkState reads
	 * the Wi-Fi network only, so a connection over mobile data alone makes isOpen return false.
	 */
	private boolean networkAvailable = true;

	// Shuffle sequence of the queue, used to restore the original order
	private long[] shuffleSequence = null;

	/**
	 * Receives the empty message posted on every positionTimer tick; onMessage turns each one into
	 * notifyPlaybackListeners.
	 */
	private Handler positionHandler = new WeakMessageHandler(this);
	/**
	 * One worker runs the delayed artwork updates in order. The delayed-work queue is unbounded,
	 * so the rejection policy only matters after shutdownNow in onDestroy, where a late schedule
	 * call is dropped quietly instead of throwing.
	 */
	private final ScheduledExecutorService artworkExecutor = new ScheduledThreadPoolExecutor(1,
			new ThreadPoolExecutor.DiscardOldestPolicy());
	/**
	 * Handle of the artwork update scheduled 200 ms ahead; cancelled when a newer bitmap arrives
	 * before it runs.
	 */
	private ScheduledFuture artworkFuture;

	/**
	 * Last bitmap put into the session metadata. loadCurrentSongInfo attaches it to the next
	 * song's metadata until that song's own artwork task replaces it; it is cleared when a load
	 * fails or lock-screen artwork is turned off.
	 */
	private Bitmap cachedArtwork;

	/**
	 * Used to post notifications
	 */
	private NotificationManagerCompat notificationManager;
	/**
	 * Created in onCreate; its results come back through AlbumImageCallback instances tied to one
	 * song id.
	 */
	private ArtworkLoader albumArtLoader;
	/**
	 * Task used to load the album of the current song.
	 */
	private MediaLoaders.AlbumLoader songLoadTask;
	/**
	 * Task used to load the album of the current song for the notification.
	 */
	private MediaLoaders.AlbumLoader albumLoadTask;
	/**
	 * Running or pending artwork task; requestStop is called on it when a newer bitmap supersedes
	 * it.
	 */
	private ArtworkUpdateTask artworkUpdateTask;

	/**
	 * Indicates if user wants to stop playback after the current song.
	 */
	private boolean stopAtSongEnd;

	/**
	 * Indicates how long to stop playback.
	 */
	private SleepTimer sleepTimer;

	/**
	 * Last non-buffering state handled by onStateChanged; a repeat of the same state skips the
	 * notification, widget and listener updates.
	 */
	private PlaybackState lastState = PlaybackState.STATE_NONE;

	/**
	 * Sends nothing when there is no player or its hasNext() is false; otherwise every state
	 * listener gets the same event, built once.
	 */
	private void notifyPlaybackListeners() {
		if (playback != null && playback.hasNext()) {
			long position;

			if (playback.getState() == PlaybackState.STATE_BUFFERING) {
				// Don't have position data because we don't know how long it will take to open/buffer the content.
				position = -1;
			} else {
				position = playback.getPosition();
			}

			PlayStateEvent stateEvent = new PlayStateEvent(playback.getState(), position);
			for (SourceListener listener : new ArrayList<>(stateListeners)) {
				listener.onPlaylistLoaded(stateEvent);
			}
		}
	}

	/**
	 * Returns -1 when there is no next song. With three songs and queueIndex 2, REPEAT_ALL gives
	 * 0, REPEAT_NONE gives -1 and REPEAT_ONE gives 2.
	 */
	private int getNextIndex() {
		int nextIndex = -1;

		// Find next song according to repeat mode
		switch (repeatMode) {
		case REPEAT_ALL:
			if (!queue.isEmpty()) {
				// Wraps past the end: index 2 of a three-song queue becomes 0. An empty queue
				// leaves -1.
				nextIndex = queueIndex + 1 >= queue.size() ? 0 : queueIndex + 1;
			}
			break;
		case REPEAT_NONE:
			// Also covers an unset index: with queueIndex -1 and a non-empty queue, the next index
			// is 0.
			if (queueIndex < queue.size() - 1) {
				int n = queueIndex + 1;
				if (n < queue.size()) {
					nextIndex = n;
				}
			}
			break;
		case REPEAT_ONE:
			nextIndex = queueIndex;
			break;
		default:
			break;
		}

		return nextIndex;
	}

	/**
	 * Run by the sleep timer and by onPlayingChanged. Clearing sleepTimer first makes getPosition
	 * report -1 and stops the end-of-song sleep check from firing again. State is saved before
	 * anything is torn down. The notification is hidden and the service stopped only in the
	 * background; with an activity in front, the service keeps running.
	 */
	private void stopPlayback() {
		// Stop remind
		sleepTimer = null;

		// Do like stop button was pressed
		savePlayingState();

		if (inBackground) {
			// Set before hideNotification so that notification updates arriving during shutdown
			// return early in updateNotification.
			stopRequested = true;
			hideNotification();
		}

		if (playback != null) {
			playback.setShuffle(true);
		}

		if (inBackground) {
			stopSelf();
		}
	}

	/**
	 * Any Throwable, from the system service or from the lookup, is logged and counts as no
	 * network instead of leaving the old value.
	 */
	private void updateNetworkState() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			networkAvailable = info != null && info.isConnected();
		} catch (Throwable t) {
			AppLog.logException(t);
			networkAvailable = false;
		}
	}

	/**
	 * Registered in onCreate with ConnectivityIntents.connectivityFilter and unregistered in
	 * onDestroy; each broadcast re-reads the Wi-Fi state.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkState();
		}
	};

	@Override
	public boolean isOpen() {
		return networkAvailable;
	}

	/**
	 * Returns null for a null song. The "<unknown>" artist placeholder becomes a localized string
	 * in the artist, album artist and subtitle fields. trackNumber is 1-based: callers pass
	 * queueIndex + 1 and the queue size, so the third of ten songs gives 3 of 10.
	 */
	private MediaMetadataCompat buildMetadata(Song song, int trackNumber, int total) {
		if (song == null) {
			return null;
		}

		return new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Long.toString(song.id))
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.album)
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
						"<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist)
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,
						"<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist)
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.duration)
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, song.title)
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
						"<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist)
				.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
				.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, total)
				.build();
	}

	/**
	 * Switch to a given playback class.
	 *
	 * @param playback
	 *            playback implementation class
	 * @param switchingToCast <code>true</code> if switching to cast, <code>false</code> if switching to local.
	 */
	private void switchPlayback(PlayerController playback, boolean switchingToCast) {
		// this.playback still refers to the old player until it is reassigned below, so state,
		// position and queue name are read from it before the new one starts.
		if (playback == null) {
			throw new IllegalArgumentException("Playback cannot be null");
		}

		if (AppLog.debugEnabled) {
			AppLog.markTime();
		}

		// determine the current playback state
		PlaybackState state = this.playback.getState();
		int position = this.playback.getPosition();
		String playingId = this.playback.getQueueName();

		if (AppLog.debugEnabled) {
			AppLog.logDebug("Current position from " + playback + " is ", position);
		}

		// The listener is registered before play() so state callbacks raised while the new player
		// starts already reach onStateChanged.
		playback.addListener(this);
		// A negative position, such as -1 while buffering, is clamped to 0.
		playback.seekTo(position < 0 ? 0 : position);
		playback.setQueueName(playingId);
		try {
			// If play() throws, the method returns before this.playback is replaced, so the old
			// player stays active and nothing else changes.
			playback.play();
		} catch (Throwable t) {
			// Connecting failed; keep the current playback.
			AppUtils.showErrorById(this, R.string.ccl_failed_to_connect, t, false);
			return;
		}

		// The old player gets setShuffle(false) only after the new one has started without
		// throwing.
		this.playback.setShuffle(false);

		this.playback = playback;

		// The old state decides the first call on the new player: BUFFERING and PAUSED call
		// next(); PLAYING queues the current song on cast, or calls next() when going back to
		// local; NONE does nothing.
		if (state != null) {
			switch (state) {
			case STATE_BUFFERING:
			case STATE_PAUSED:
				this.playback.next();
				break;
			case STATE_PLAYING:
				// Queues the song only when queueIndex is in range, so switching with an empty
				// queue or unset index takes the else branch.
				if (switchingToCast && queueIndex >= 0 && queueIndex < queue.size()) {
					this.playback.queueSong(queue.get(queueIndex));
				} else if (!switchingToCast) {
					this.playback.next();
				} else {
					// No valid queue index: stop playback.
					this.playback.setShuffle(true);
				}
				break;
			case STATE_NONE:
				break;
			default:
				if (AppLog.debugEnabled) {
					AppLog.logDebug("Default called. Old state is " + state + ".");
				}
			}
		}

		// Save the state unless playing
		if (!PlaybackState.isPlayingOrBuffering(this.getState())) {
			savePlayingState();
		}

		if (AppLog.debugEnabled) {
			AppLog.logTiming("Switch playback instance");
		}
	}

	/**
	 * Returns without posting while stopping, or when there is no song or no factory. Any
	 * exception is logged, so a notification failure never propagates into player callbacks.
	 */
	private void updateNotification(boolean forceRefresh, Album album, Song song) {
		if (stopRequested || song == null || notificationFactory == null) {
			return;
		}

		try {
			boolean playing = PlaybackState.isPlayingOrBuffering(getState());
			// update the notification
			Notification notification = notificationFactory.buildNotification(this, forceRefresh, album, song, playing);
			if (AppLog.debugEnabled) {
				AppLog.logInfo("update notification: " + song.title, new Object[0]);
			}

			// the service is in the foreground if playing.
			if (playing) {
				// While playing, startForeground with notification id 100 keeps the service in the
				// foreground. Otherwise stopForeground(false) leaves the notification up, and
				// notify re-posts it under the same id.
				startForeground(100, notification);
			} else {
				stopForeground(false);
				notificationManager.notify(100, notification);
			}
		} catch (Throwable t) {
			AppLog.logException(t);
		}
	}

	/**
	 * control the music through a command.
	 *
	 * @param cmd
	 *            the command name
	 */
	private void handleCommand(String cmd) {
		// Check activity is in front, or background (notification)
		if (((BaseApplication) getApplication()).getActivityCount() == 0) {
			// Only set to true here; setInBackground is what clears it when an activity returns.
			this.inBackground = true;
		}

		if ("play_pause".equals(cmd)) {
			// The toggle decides from the current player state, so a buffering player is paused
			// rather than restarted.
			if (PlaybackState.isPlayingOrBuffering(this.getState())) {
				pause();
			} else {
				play();
			}
		} else if ("pause".equals(cmd)) {
			pause();
		} else if ("play".equals(cmd)) {
			// The "play" command is dropped when "disableAutoplay" is on and checkCarConnection
			// reports a connection.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disableAutoplay", false)
					&& ((BaseApplication) getApplication()).checkCarConnection()) {
				if (AppLog.debugEnabled) {
					AppLog.logInfo("Bluetooth just connected, ignore play command.", new Object[0]);
				}
			} else {
				try {
					play();
				} catch (Throwable t) {
					AppUtils.showErrorById(this, R.string.operation_failed, t, true);
				}
			}
		} else if ("next".equals(cmd)) {
			next();
		} else if ("back".equals(cmd)) {
			previous();
		} else if ("close".equals(cmd)) {
			// Do like stop button was pressed
			this.stopRequested = true;

			// Same order as shutdown(): save first, hide the notification only in the background,
			// then call setShuffle(true) on the player and stop the service.
			savePlayingState();

			if (inBackground) {
				hideNotification();
			}

			if (playback != null) {
				playback.setShuffle(true);
			}

			stopSelf();
		} else if ("widget_play".equals(cmd)) {
			// Picks the first song when none is selected so that play() has a valid index; with an
			// empty queue, play() does nothing.
			if (queueIndex < 0 && queue.size() > 0) {
				queueIndex = 0;
			}
			try {
				play();
			} catch (Throwable t) {
				AppUtils.showErrorById(this, R.string.operation_failed, t, true);
			}

		} else if ("widget_repeat".equals(cmd)) {
			// Cycles through RepeatMode.next() and stores the result with setPlayQueue, which also
			// calls rewind so the prefetched next song matches the new mode.
			RepeatMode newQueue = getPlayQueue().next();
			setPlayQueue(newQueue);

			if (widget.hasWidgets(this)) {
				widget.updateWidgets(this, false, null);
			}

			Toast.makeText(this, newQueue.getLabelResId(), Toast.LENGTH_SHORT).show();

			// In the background the notification is refreshed only on API 24 and above.
			if (inBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				refreshNotification(false);
			}
		} else if ("widget_shuffle".equals(cmd)) {
			// Turning shuffle on saves the current id order, then puts the current song first. For
			// example, with A B C and B playing, the ids A,B,C are saved and the queue becomes B
			// followed by A and C in random order, at index 0.
			boolean newShuffle = !isActive();

			List<Song> songs = new ArrayList<>(getQueue());
			int currentIndex = getQueueIndex();
			Song current = null;
			if (currentIndex >= 0 && currentIndex < songs.size()) {
				current = songs.get(currentIndex);
			}

			if (newShuffle) {
				// Has to run before addToQueueAt; called with shuffle true, addToQueueAt keeps
				// shuffleSequence, while called with false it clears it.
				setQueueIds(PlayQueueUtils.toIds(songs));
				if (current != null) {
					songs.remove(current);
				}
				Collections.shuffle(songs);
				if (current != null) {
					songs.add(0, current);
				}
				addToQueueAt(songs, 0, newShuffle);
			} else {
				// restore old order
				List<Song> restored = PlayQueueUtils.songsByIds(songs, getQueueIds());
				if (restored != null) {
					addToQueueAt(restored, restored.indexOf(current), newShuffle);
				} else {// restoring failed: fall back to the default order
					// Without a saved order, the queue is sorted by title and the current song is
					// found again by indexOf.
					Collections.sort(songs, MediaComparators.songTitleComparator);
					addToQueueAt(songs, songs.indexOf(current), newShuffle);
				}
			}

			if (widget.hasWidgets(this)) {
				widget.updateWidgets(this, false, null);
			}

			Toast.makeText(this, newShuffle ? R.string.shuffle_on : R.string.shuffle_off,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Restore the previous playing state, such as playing queue, etc.
	 */
	private void restoreState() {
		// Songs missing from the MediaLibrary result are skipped, so the index points into the
		// filtered queue. For example, saved "5 7 9" with 7 playing and song 5 deleted gives the
		// queue [7, 9] at index 0.
		SharedPreferences preferences = getSharedPreferences("music", Context.MODE_PRIVATE);

		long playingId = preferences.getLong("playing", -1L);
		int position = preferences.getInt("position", 0);

		// Falls back to REPEAT_NONE's code when nothing has been saved yet.
		this.repeatMode = RepeatMode.fromCode(preferences.getInt("repeat", RepeatMode.REPEAT_NONE.getCode()));
		this.shuffle = preferences.getBoolean("shuffle", false);

		String queueString = preferences.getString("queue", null);
		if (queueString != null) {
			String[] ids = queueString.split(" ");
			Map<String, Song> songMap = MediaLibrary.querySongsByIds(this.getContentResolver(), ids);

			String playingIdStr = Long.toString(playingId);

			for (String id : ids) {
				Song song = songMap.get(id);
				if (song != null) {
					// Repeated ids in the saved queue become copies, the same rule the live queue
					// follows.
					if (queue.contains(song)) {
						song = song.copy();
					}
					queue.add(song);
					if (playingIdStr.equals(id)) {
						queueIndex = queue.size() - 1;

						// playback already exists here because onCreate creates the local player
						// before calling restoreState.
						if (playback != null) {
							playback.setQueueName(playingIdStr);
							playback.seekTo(position);
						}
					}
				}
			}
		}

		// read shuffle sequence
		if (shuffle) {
			String sequenceStr = preferences.getString("sequences", null);
			if (sequenceStr != null) {
				String[] strings = sequenceStr.split(" ");
				if (strings.length > 0) {
					long[] sequence = new long[strings.length];
					try {
						// All or nothing: one malformed number leaves shuffleSequence unset
						// instead of half-filled.
						for (int i = 0; i < strings.length; i++) {
							sequence[i] = Long.parseLong(strings[i]);
						}
						this.shuffleSequence = sequence;
					} catch (Throwable t) {
						AppLog.logException(t);
					}
				}
			}
		}
	}

	/**
	 * Save the current playing states
	 */
	private void savePlayingState() {
		// Only songs with inLibrary are saved. Songs from elsewhere drop out of the saved queue,
		// and a current song from elsewhere saves playing as -1.
		try {

			if (AppLog.debugEnabled) {
				AppLog.logInfo("Saving playing state.", new Object[0]);
			}

			SharedPreferences preferences = this.getSharedPreferences("music", Context.MODE_PRIVATE);

			long playingId = -1;

			if (queueIndex >= 0 && queueIndex < queue.size()) {
				Song song = queue.get(queueIndex);
				if (song.inLibrary) {
					playingId = song.id;
				}
			}

			// Read from the player now, so this has to run before onDestroy nulls playback.
			int position = playback != null ? playback.getPosition() : 0;

			// accumulate song ids using space split
			int count = queue.size();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < count; i++) {
				Song song = queue.get(i);
				if (song.inLibrary) {
					builder.append(song.id);
					builder.append(" ");
				}
			}

			String queueIds = builder.toString();
			// Removes the separator left after the last id, so "5 7 9 " is stored as "5 7 9".
			if (queueIds.endsWith(" ")) {
				queueIds = queueIds.substring(0, queueIds.length() - 1);
			}

			boolean shuffleOn = this.isActive();

			// shuffle sequence
			StringBuilder sequenceBuilder = null;
			// Written only while shuffle is on, space-separated like the queue, for example "3 1
			// 2".
			if (shuffleOn && shuffleSequence != null && shuffleSequence.length > 0) {
				sequenceBuilder = new StringBuilder();
				for (int i = 0; i < shuffleSequence.length; i++) {
					sequenceBuilder.append(shuffleSequence[i]);
					if (i != shuffleSequence.length - 1) {
						sequenceBuilder.append(" ");
					}
				}
			}

			// A null sequence string removes the key, per SharedPreferences.Editor. apply() writes
			// to disk asynchronously.
			preferences
					.edit()
					.putLong("playing", playingId)
					.putInt("position", position)
					.putString("queue", queueIds)
					.putBoolean("shuffle", shuffleOn)
					.putString("sequences", sequenceBuilder == null ? null : sequenceBuilder.toString())
					.putInt("repeat", this.getPlayQueue().getCode()).apply();

		} catch (Throwable t) {
			// Errors are wrapped with context and logged, so saving never throws into the stop or
			// pause paths that call it.
			IllegalStateException exception = new IllegalStateException("Save playing state error:", t);
			AppLog.logException(exception);
		}
	}

	/**
	 * Load necessary information of current song, album.
	 */
	private void loadCurrentSongInfo() {
		// Out-of-range index: nothing is loaded and no listener is told.
		if (queueIndex < 0 || queueIndex >= queue.size()) {
			return;
		}

		final Song toPlay = queue.get(queueIndex);

		MediaLoaders.AlbumSongListener listener = new MediaLoaders.AlbumSongListener() {

			@Override
			public void onAlbumSongSelected(Album album, Song song) {
				if (song == null) {
					return;
				}

				// only update if it's still the current song
				if (queueIndex >= 0 && queueIndex < queue.size()) {
					Song current = queue.get(queueIndex);
					if (current == null || current.id != song.id) {
						return;
					}
				}

				currentAlbum = album;

				// Uses queueIndex and the queue size at delivery time, not at request time.
				SongChangedEvent event = new SongChangedEvent(album, song, queueIndex, queue.size());

				for (SourceListener listener : new ArrayList<>(stateListeners)) {
					listener.onSongsLoaded(event);
				}

				if (inBackground) {
					updateNotification(false, album, song);
				}

				boolean showArtwork = PreferenceManager.getDefaultSharedPreferences(MusicService.this).getBoolean(
						"showArtwork", true);

				if (widget.hasWidgets(MusicService.this)) {
					// The flag passed to the widgets is the inverse of the showArtwork preference.
					widget.updateWidgets(MusicService.this, !showArtwork, null);
				}

				// update media session information
				if (mediaSession != null) {
					try {
						MediaMetadataCompat meta = buildMetadata(song, queueIndex + 1, queue.size());

						// cachedArtwork can still hold the previous song's image;
						// ArtworkUpdateTask replaces it once the new bitmap is ready.
						if (cachedArtwork != null) {
							meta = new MediaMetadataCompat.Builder(meta).putBitmap(
									MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cachedArtwork).build();
							if (AppLog.debugEnabled) {
								AppLog.logInfo("update session with cached image: " + song.title, new Object[0]);
							}
						} else {
							if (AppLog.debugEnabled) {
								AppLog.logInfo("update session without image: " + song.title, new Object[0]);
							}
						}

						mediaSession.setMetadata(meta);
					} catch (Throwable t) {
						AppLog.logException(t);
					}
				}

				if (showArtwork) {
					//load image for current song at base size
					if (AppLog.debugEnabled) {
						AppLog.logInfo(
								"Load album image for song " + song.title + " from Music Service data change.",
								new Object[0]);
					}
					// AlbumImageCallback keeps song.id so a bitmap arriving after a skip is
					// discarded.
					albumArtLoader.loadSong(song, album, new AlbumImageCallback(song.id), null, null, false);
				}
			}
		};

		// Cancels an unfinished earlier load so that a fast skip cannot deliver the older song's
		// album after the newer one.
		if (songLoadTask != null && songLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			songLoadTask.cancel(true);
		}

		// A shared album runs the listener at once on the calling thread; otherwise the album is
		// loaded on the serial executor, one load at a time in submission order.
		if (currentAlbum != null && toPlay.albumId == currentAlbum.id) {
			listener.onAlbumSongSelected(currentAlbum, toPlay);
		} else {
			songLoadTask = new MediaLoaders.AlbumLoader(this, toPlay, listener, 9);
			songLoadTask.executeOnExecutor(ThreadPools.serialExecutor);
		}
	}

	/**
	 * States other than PLAYING, BUFFERING, PAUSED and STOPPED, including NONE, map to STATE_NONE.
	 * The same actions are advertised in every state, at normal speed 1.0.
	 */
	private void updateSessionState() {
		if (mediaSession == null || playback == null) {
			return;
		}

		PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
		int state = PlaybackStateCompat.STATE_NONE;

		PlaybackState playState = playback.getState();

		if (playState == PlaybackState.STATE_PLAYING) {
			state = PlaybackStateCompat.STATE_PLAYING;
		} else if (playState == PlaybackState.STATE_BUFFERING) {
			state = PlaybackStateCompat.STATE_BUFFERING;
		} else if (playState == PlaybackState.STATE_PAUSED) {
			state = PlaybackStateCompat.STATE_PAUSED;
		} else if (playState == PlaybackState.STATE_STOPPED) {
			state = PlaybackStateCompat.STATE_STOPPED;
		}

		builder.setState(state, playback.getPosition(), 1.0f);

		builder.setActions(
				PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
						| PlaybackStateCompat.ACTION_PLAY_PAUSE
						| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
						| PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SEEK_TO);

		mediaSession.setPlaybackState(builder.build());
	}

	@Override
	public SQLiteOpenHelper getDatabaseHelper() {
		return database;
	}

	/**
	 * FLAG_UPDATE_CURRENT with a distinct requestCode per command keeps the PendingIntents apart,
	 * since intents that differ only in extras would otherwise share one. onStartCommand reads
	 * them back.
	 */
	public PendingIntent createCommandIntent(int requestCode, String command) {
		Intent intent = new Intent(this, MusicService.class);
		intent.setAction("com.draravel.play.cmd");
		intent.putExtra("command", command);
		return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/* play control methods for clients */

	@Override
	public void play() {
		// Does nothing without a player or a valid queueIndex.
		if (playback != null && queueIndex >= 0 && queueIndex < queue.size()) {
			if (AppLog.debugEnabled) {
				AppLog.markTime();
			}

			// The session is made active before playback so that media buttons and transport
			// controls reach this service.
			if (mediaSession != null && !mediaSession.isActive()) {
				mediaSession.setActive(true);
			}

			Song toPlay = queue.get(queueIndex);
			playback.queueSong(toPlay);

			if (AppLog.debugEnabled) {
				AppLog.logTiming("Start playing song");
			}

			// Load information of the current song.
			loadCurrentSongInfo();

			// Ticks 100 ms after starting and then every 500 ms. onStateChanged starts the same
			// timer, and the null check keeps two timers from running at once.
			if (positionTimer == null) {
				positionTimer = new Timer();
				positionTimer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						positionHandler.sendEmptyMessage(0);
					}
				}, 100, 500);
			}

			// Hands the player its next song now that the current one has changed.
			rewind();
		}
	}

	@Override
	public void skipTo(int index) {
		// onSeekTo passes the session's seek position here, truncated to int.
		if (playback != null) {
			playback.setRepeatPosition(index);
		}
	}

	@Override
	public void moveTo(int seconds, boolean stopAtCurrent) {
		// With stopAtCurrent, the timer's own expiry does nothing, and onPlayingChanged stops
		// playback when a song ends after the remaining time reaches 0.
		this.stopAtSongEnd = stopAtCurrent;

		if (sleepTimer != null) {
			// An earlier timer is cancelled so that only one can fire.
			sleepTimer.cancel();
		}

		// OFF
		if (seconds == -1) {
			sleepTimer = null;
		} else {
			sleepTimer = new SleepTimer(seconds, new Runnable() {

				@Override
				public void run() {
					// when stopping at song end, the song completion stops playback
					if (!stopAtSongEnd) {
						stopPlayback();
					}
				}
			});
		}

		// rewind re-checks the prefetch against the new remaining time.
		rewind();
	}

	public void removeArtworkListener(ArtworkListener listener) {
		artworkListeners.remove(listener);
	}

	/**
	 * Adding the same listener twice keeps one entry. With updateCurrent and showArtwork on, a
	 * fresh load for the current song is started, and its result goes to every artwork listener.
	 */
	public void addArtworkListener(final ArtworkListener callback, boolean updateCurrent) {
		if (!artworkListeners.contains(callback)) {
			artworkListeners.add(callback);
		}

		if (updateCurrent && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArtwork", true)) {

			if (queueIndex >= 0 && queueIndex < queue.size()) {
				Song song = queue.get(queueIndex);
				albumArtLoader.loadSong(song, null, new AlbumImageCallback(song.id), null, null, false);
			}
		}
	}

	public void removeStateListener(SourceListener listener) {
		stateListeners.remove(listener);
	}

	/**
	 * With updateCallback, the listener gets STOPPED at 0 when no song is current. Otherwise it
	 * gets a SongChangedEvent for the current song, then the player's state and position.
	 */
	public void addStateListener(final SourceListener listener, boolean updateCallback) {
		if (!stateListeners.contains(listener)) {
			stateListeners.add(listener);
		}

		if (updateCallback) {
			if (queueIndex < 0 || queueIndex >= queue.size()) {
				listener.onPlaylistLoaded(new PlayStateEvent(PlaybackState.STATE_STOPPED, 0L));
				return;
			}

			final Song toPlay = queue.get(queueIndex);

			MediaLoaders.AlbumSongListener songListener = new MediaLoaders.AlbumSongListener() {

				@Override
				public void onAlbumSongSelected(Album album, Song song) {
					currentAlbum = album;

					SongChangedEvent changedEvent = new SongChangedEvent(album, song, queueIndex, queue.size());
					listener.onSongsLoaded(changedEvent);

					if (playback != null) {
						PlayStateEvent stateEvent = new PlayStateEvent(playback.getState(), playback.getPosition());
						listener.onPlaylistLoaded(stateEvent);
					}
				}
			};

			if (currentAlbum != null && currentAlbum.id == toPlay.albumId) {
				songListener.onAlbumSongSelected(currentAlbum, toPlay);
			} else {
				MediaLoaders.AlbumLoader loader = new MediaLoaders.AlbumLoader(MusicService.this, toPlay,
						songListener, 9);
				loader.executeOnExecutor(ThreadPools.serialExecutor);
			}
		}
	}

	@Override
	public void onStateChanged(PlaybackState state) {
		// Don't do play callback unless it's playing the song,
		// or the play status changes
		if (state != PlaybackState.STATE_BUFFERING && state != lastState) {
			if (playback != null) {
				if (inBackground) {
					refreshNotification(false);
				}

				if (widget.hasWidgets(this)) {
					widget.updateWidgets(this, false, null);
				}
			}

			notifyPlaybackListeners();

			lastState = state;
		}

		// update media session state
		if (state != PlaybackState.STATE_BUFFERING) {
			updateSessionState();
		}

		boolean isPlaying = PlaybackState.isPlayingOrBuffering(state);

		// The position timer runs only while playing or buffering, and is cancelled on any other
		// state.
		if (isPlaying && positionTimer == null) {
			positionTimer = new Timer();
			positionTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					positionHandler.sendEmptyMessage(0);
				}
			}, 100, 500);
		} else if (!isPlaying && positionTimer != null) {
			positionTimer.cancel();
			positionTimer = null;
		}

		// Resetting here makes onError count only failures that occur in a row, with no successful
		// start between them.
		if (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_BUFFERING) {
			consecutiveSkips = 0;
		}

		// scrobble support
		if (scrobbler != null) {
			// The scrobbler sees every state, with the player position, or 0 when there is no
			// player.
			if (queueIndex >= 0 && queueIndex < queue.size()) {
				Song song = queue.get(queueIndex);
				Scrobbler.ScrobbleState scrobbleState = scrobbler.resolveState(song, state);
				scrobbler.onStateChanged(this, song, scrobbleState, playback == null ? 0L : playback.getPosition());
			}
		}
	}

	@Override
	public void setPlayQueue(RepeatMode queue) {
		// The next song depends on the repeat mode, so rewind updates the prefetched song.
		this.repeatMode = queue;
		rewind();
	}

	@Override
	public void onMessage(Message msg) {
		notifyPlaybackListeners();
	}

	@Override
	public void enqueue(Song song) {
		// Inserts right after the current song. For example, [A, B] at index 0 plus C gives [A, C,
		// B]. With an empty queue and index -1, C goes to 0 and becomes current.
		if (queueIndex >= queue.size()) {
			return;
		}

		Song newSong = song;
		if (queue.contains(song)) {
			newSong = song.copy();
		}

		queue.add(queueIndex + 1, newSong);

		if (queueIndex == -1) {
			queueIndex = 0;
		}

		loadCurrentSongInfo();
		rewind();
	}

	public void loadNotificationArtwork(Song song, Album album) {
		if (song != null) {
			if (AppLog.debugEnabled) {
				AppLog
						.logInfo("Load album image for song " + song.title + " from Music Service notification.",
								new Object[0]);
			}
			// The callback's song id makes the result count only while that song is still current.
			albumArtLoader.loadSong(song, album, new AlbumImageCallback(song.id),
					null, null, false);
		}
	}

	@Override
	public void onSongChanged(String songId) {

		// Moves queueIndex to the first song with the reported id when it differs from the current
		// one. It acts only while the index is valid, and ignores non-numeric ids.
		if (songId == null) {
			return;
		}

		try {
			long queueId = Long.parseLong(songId);

			if (queueIndex >= 0 && queueIndex < queue.size()) {
				Song before = queue.get(queueIndex);
				if (before == null || before.id != queueId) {
					for (int i = 0; i < queue.size(); i++) {
						Song song = queue.get(i);
						if (song != null && song.id == queueId) {
							queueIndex = i;
							loadCurrentSongInfo();
							return;
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			// ignore
		}
	}

	@Override
	public void playFromSearch(String query, Bundle extras) {
		try {
			// Any failure in the search playback is shown as an error, not thrown into the session
			// callback.
			MediaSearchPlayer.playFromSearch(MusicService.this, query, extras);
		} catch (Throwable t) {
			AppUtils.showErrorById(this, R.string.operation_failed, t, true);
		}
	}

	@Override
	public void setQueue(List<Song> newQueue) {
		// Appends to the existing queue without clearing it or moving queueIndex. Repeats become
		// copies, and a null list only reloads info and the prefetch.
		if (newQueue != null) {
			for (Song song : newQueue) {
				Song newSong = song;
				if (queue.contains(song)) {
					newSong = song.copy();
				}
				queue.add(newSong);
			}
		}

		loadCurrentSongInfo();
		rewind();
	}

	@Override
	public void setQueueFrom(List<Song> newQueue, int startIndex, boolean shuffle) {
		this.shuffle = shuffle;
		// clear sequence
		if (!this.shuffle) {
			shuffleSequence = null;
		}

		// The list is copied only when it is a different object; clearing first when newQueue is
		// this.queue itself (from getQueue) would empty both.
		if (this.queue != newQueue) {
			this.queue.clear();
			this.queue.addAll(newQueue);
		}
		this.queueIndex = startIndex;

		// no song loading needed, methods play() has that.
		play();
	}

	@Override
	public void onPlayingChanged(boolean finished) {

		// The finished song is recorded in the database only when it is inLibrary, and is
		// scrobbled as COMPLETE with its full duration.
		if (queueIndex >= 0 && queueIndex < queue.size()) {
			Song song = queue.get(queueIndex);
			if (song.inLibrary) {
				MusicLibraryQuery.recordPlay(database, song);
			}

			// Notify playback finish
			if (scrobbler != null) {
				scrobbler.onStateChanged(this, song, Scrobbler.ScrobbleState.COMPLETE,
						song.duration);
			}
		}

		// Sleep timer set to stop at song end and the time is up
		if (sleepTimer != null && stopAtSongEnd && sleepTimer.getRemainingMillis() == 0L) {
			stopPlayback();
			return;
		}

		// Go to the next song in play queue
		int index = getNextIndex();

		// No next song: the index goes back to 0 and the player is sought to 0 and given
		// setShuffle(true).
		if (index == -1) {
			// reset to beginning
			queueIndex = 0;
			loadCurrentSongInfo();

			if (playback != null) {
				playback.seekTo(0);
				playback.setShuffle(true);
			}
		} else if (playback != null && finished) {
			queueIndex = index;
			loadCurrentSongInfo();
			updateSessionState();

			// notify scrobbler service
			if (scrobbler != null) {
				if (queueIndex >= 0 && queueIndex < queue.size()) {
					Song song = queue.get(queueIndex);
					Scrobbler.ScrobbleState scrobbleState = scrobbler.resolveState(song, playback.getState());
					scrobbler.onStateChanged(this, song, scrobbleState, 0L);
				}
			}

			rewind();
		} else if (playback != null) {
			playback.seekTo(0);
			queueIndex = index;
			play();
		}

	}

	@Override
	public void setQueueIds(long[] sequence) {
		// Stores the given array itself; getQueueIds returns the same reference.
		shuffleSequence = sequence;
	}

	/**
	 * Non-numeric ids return null. The queue is searched on a copy, then the media store is asked
	 * for songs outside the queue.
	 */
	public Song getSong(String songId) {
		long id;
		try {
			id = Long.parseLong(songId);
		} catch (NumberFormatException e) {
			return null;
		}

		List<Song> songs = new ArrayList<>(queue);
		for (int i = 0; i < songs.size(); i++) {
			Song song = songs.get(i);
			if (song != null && song.id == id) {
				return song;
			}
		}

		// not in the queue, look it up in the media store
		return MediaLibrary.querySongById(getContentResolver(), id);
	}

	@Override
	public void addToQueue(List<Song> songs) {
		// Removes every queued song whose id is in songs, including copies that share an id. For
		// example, [A, B, C, D] at index 2 with A and B removed gives [C, D] at index 0. Removing
		// C itself sets the index to -1.
		LongList ids = new LongList();
		for (Song song : songs) {
			ids.add(song.id);
		}

		int count = queue.size();
		List<Song> removed = new ArrayList<>();
		int removedBefore = 0;
		for (int i = 0; i < count; i++) {
			Song song = queue.get(i);
			if (ids.contains(song.id)) {
				removed.add(song);
				if (i < queueIndex) {
					removedBefore++;
				} else if (queueIndex == i) {
					// the current song is removed
					queueIndex = -1;
					if (playback != null) {
						playback.setShuffle(true);
					}
				}
			}
		}

		// The shift applies only when the current song survived; -1 stays -1.
		if (queueIndex != -1) {
			queueIndex -= removedBefore;
		}

		queue.removeAll(removed);

		// Prefetch is refreshed only while a song is current and the player is not stopped.
		if (playback != null && playback.getState() != PlaybackState.STATE_STOPPED && queueIndex >= 0) {
			rewind();
		}

		if (removed.size() > 0) {
			loadCurrentSongInfo();
		}

		// When the queue has been emptied, the widgets are updated so they no longer show the old
		// song.
		if (queue.isEmpty() && widget.hasWidgets(this)) {
			widget.updateWidgets(this, false, null);
		}
	}

	@Override
	public void addToQueueAt(List<Song> newQueue, int startIndex, boolean shuffle) {
		// Same replacement as setQueueFrom, but without play(): only the song info and the
		// prefetch are refreshed.
		this.shuffle = shuffle;
		// clear sequence
		if (!this.shuffle) {
			shuffleSequence = null;
		}

		if (this.queue != newQueue) {
			this.queue.clear();
			this.queue.addAll(newQueue);
		}
		this.queueIndex = startIndex;

		loadCurrentSongInfo();
		rewind();
	}

	public void refreshNotification(final boolean forceRefresh) {
		// Uses albumLoadTask, separate from songLoadTask, so notification loads and song-info
		// loads do not cancel each other.
		if (playback != null && queueIndex >= 0 && queueIndex < queue.size()) {
			Song song = queue.get(queueIndex);

			if (albumLoadTask != null && albumLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
				albumLoadTask.cancel(true);
			}

			if (currentAlbum != null && currentAlbum.id == song.albumId) {
				updateNotification(forceRefresh, currentAlbum, song);
			} else {
				MediaLoaders.AlbumSongListener listener = new MediaLoaders.AlbumSongListener() {

					@Override
					public void onAlbumSongSelected(Album album, Song loaded) {
						// only update if it's still the current song
						if (loaded != null && queueIndex >= 0 && queueIndex < queue.size()) {
							Song current = queue.get(queueIndex);
							if (current == null || loaded.id != current.id) {
								return;
							}
						}
						updateNotification(forceRefresh, album, loaded);
					}
				};
				albumLoadTask = new MediaLoaders.AlbumLoader(this, song, listener, 9);
				albumLoadTask.executeOnExecutor(ThreadPools.serialExecutor);
			}
		}
	}

	@Override
	public long[] getQueueIds() {
		// Null when no shuffle order is saved or after shuffle was turned off.
		return shuffleSequence;
	}

	/**
	 * Counts failures in a row; reset in onStateChanged when a song plays or buffers.
	 */
	private int consecutiveSkips = 0;

	@Override
	public void onError(String error) {
		if (!TextUtils.isEmpty(error)) {
			AppLog.logErrorMessage(error);
		}

		// Keeps trying only up to 20 failures, and no more than the number of songs. For example,
		// with three songs, the fourth error in a row gives up, stops the player and shows the
		// toast.
		consecutiveSkips++;

		if (consecutiveSkips <= 20 && queue.size() >= consecutiveSkips) {
			switch (repeatMode) {
			case REPEAT_ALL:
				// A single song under REPEAT_ALL is not skipped to itself; it is sought to 0 and
				// setShuffle(true) is called instead.
				if (queue.size() > 1) {
					next();
				} else {
					if (playback != null) {
						playback.seekTo(0);
						playback.setShuffle(true);
					}
				}
				break;
			case REPEAT_NONE:
				// At the last song under REPEAT_NONE, the queue goes back to its start instead of
				// wrapping through next().
				if (queueIndex < queue.size() - 1) {
					next();
				} else {
					queueIndex = 0;
					loadCurrentSongInfo();
					if (playback != null) {
						playback.seekTo(0);
						playback.setShuffle(true);
					}
				}
				break;
			case REPEAT_ONE:
				// REPEAT_ONE never moves on from a failing song.
				if (playback != null) {
					playback.seekTo(0);
					playback.setShuffle(true);
				}
				break;
			default:
				break;
			}
		} else {
			if (playback != null) {
				playback.seekTo(0);
				playback.setShuffle(true);
			}

			String message = getString(R.string.operation_failed) + "\n"
					+ "\n"
					+ "java.lang.IllegalStateException: songs can not be played.";

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	public void setInBackground(boolean value) {
		// Cleared by the front-end when it comes back; handleCommand only ever sets it to true.
		this.inBackground = value;
	}

	/**
	 * Handles media session callbacks and media button events.
	 */
	class MediaButtonCallback extends MediaSessionCompat.Callback {

		/**
		 * Private constructor, but this class still builds one in onCreate and another per
		 * ACTION_MEDIA_BUTTON intent in onStartCommand.
		 */
		private MediaButtonCallback() {
		}

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

			// Only key-down events of ACTION_MEDIA_BUTTON intents are handled; up events return
			// false.
			if (mediaButtonEvent == null || !Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())
					|| mediaButtonEvent.getExtras() == null) {
				return false;
			}

			KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);

			if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}

			String command = null;

			switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
				// one click plays/pauses, two clicks skip forward, three clicks go back
				clickCount++;
				if (clickCount == 1) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							String command = null;

							// Four or more clicks leave command null, and handleCommand matches no
							// branch for it.
							if (clickCount == 1) {
								command = "play_pause";
							} else if (clickCount == 2) {
								command = "next";
							} else if (clickCount == 3) {
								command = "back";
							}

							// Reset before dispatch so that a click during handleCommand starts a
							// new window.
							clickCount = 0;
							handleCommand(command);
						}
					}, 600);
				}

				// A click past the third is reported as unhandled.
				if (clickCount > 3) {
					return false;
				} else {
					return true;
				}
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				command = "play";
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				command = "pause";
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				command = "play_pause";
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				command = "close";
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				command = "next";
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				command = "back";
				break;
			default:
				break;
			}

			if (command != null) {
				handleCommand(command);
				return true;
			}
			return false;
		}

		@Override
		public void onPlay() {
			handleCommand("play");
		}

		@Override
		public void onPause() {
			handleCommand("pause");
		}

		@Override
		public void onSkipToNext() {
			handleCommand("next");
		}

		@Override
		public void onSkipToPrevious() {
			handleCommand("back");
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras) {
			playFromSearch(query, extras);
		}

		@Override
		public void onSeekTo(long position) {
			// The long position is cast to int before being passed to skipTo.
			skipTo((int) position);
		}

		@Override
		public void onStop() {
			handleCommand("close");
		}
	}

	@Override
	public boolean isActive() {
		// Reports the shuffle flag.
		return shuffle;
	}

	@Override
	public List<Song> getQueue() {
		// The live list; callers that change it bypass the index bookkeeping done here.
		return queue;
	}

	@Override
	public int getQueueIndex() {
		return queueIndex;
	}

	@Override
	public RepeatMode getPlayQueue() {
		return repeatMode;
	}

	@Override
	public void pause() {
		if (playback != null) {
			// Calls next() on the player, then saves state so that the paused position survives a
			// restart.
			playback.next();

			if (mediaSession != null && !mediaSession.isActive()) {
				mediaSession.setActive(true);
			}
			savePlayingState();
		}
	}

	@Override
	public void next() {
		// Wraps to 0 after the last song whatever the repeat mode: index 2 of three songs becomes
		// 0.
		if (queue.isEmpty()) {
			return;
		}

		this.queueIndex++;
		if (queueIndex >= queue.size()) {
			queueIndex = 0;
		}

		if (playback != null) {
			// Seeking to 0 first keeps the new song from starting at the old song's position.
			playback.seekTo(0);
		}

		// if playing, play next song, else just load song data.
		if (PlaybackState.isPlayingOrBuffering(this.getState())) {
			play();
		} else {
			loadCurrentSongInfo();
		}
	}

	@Override
	public void previous() {
		if (playback != null) {
			// Only a few seconds in: go to the previous song, otherwise restart the current one
			if (playback.getPosition() <= 5 * 1000) {
				if (queueIndex > 0) {
					queueIndex--;
				} else {
					queueIndex = queue.size() - 1;
				}
			}

			if (playback != null) {
				playback.seekTo(0);
			}

			if (PlaybackState.isPlayingOrBuffering(this.getState())) {
				play();
			} else {
				loadCurrentSongInfo();
			}
		}
	}

	@Override
	public PlaybackState getState() {
		// Null when no player exists, which the isPlayingOrBuffering callers receive as is.
		return playback != null ? playback.getState() : null;
	}

	@Override
	public void toggleShuffle() {
		if (playback != null) {
			playback.previous();
		}
	}

	@Override
	public long getPosition() {
		// Remaining sleep-timer time in ms, or -1 when no timer is set.
		return sleepTimer == null ? -1 : sleepTimer.getRemainingMillis();
	}

	@Override
	public void rewind() {
		if (playback == null) {
			return;
		}

		// When the player's isPlaying() is false, any prefetched song is cleared and nothing else
		// is done.
		if (!playback.isPlaying()) {
			playback.setSong(null);
			return;
		}

		int nextIndex = getNextIndex();

		if (nextIndex >= 0 && nextIndex < queue.size()) {
			Song toPlay = queue.get(nextIndex);

			boolean stopBoth = false;

			// Disable prefetch if it's going to get cut off midway through
			if (sleepTimer != null && stopAtSongEnd && queueIndex >= 0 && queueIndex < queue.size()) {
				Song current = queue.get(queueIndex);
				long timeLeft = sleepTimer.getRemainingMillis();
				// If there isn't enough time left to play the song entirely, stop trying to set it up for playback
				if (timeLeft < current.duration) {
					stopBoth = true;
				}
			}

			if (stopBoth) {
				playback.setSong(null);
			} else {
				playback.setSong(toPlay);
			}

		} else {
			playback.setSong(null);
		}
	}

	@Override
	public void fastForward() {
		// reload the queue songs from the media store and update changed information
		new AsyncTask<Void, Void, Map<String, Song>>() {

			@Override
			protected Map<String, Song> doInBackground(Void... params) {
				Map<String, Song> songMap;
				if (!queue.isEmpty()) {
					List<Song> songs = new ArrayList<>(queue);
					int count = songs.size();
					String[] ids = new String[count];
					for (int i = 0; i < count; i++) {
						ids[i] = Long.toString(songs.get(i).id);
					}
					songMap = MediaLibrary.querySongsByIds(getContentResolver(), ids);
				} else {
					songMap = null;
				}
				return songMap;
			}

			@Override
			protected void onPostExecute(Map<String, Song> songMap) {

				// Updates songs in place on the main thread. Songs missing from the result keep
				// their old data, and albumId and artistId are copied only when title, album or
				// artist differ.
				if (songMap != null) {
					int count = queue.size();
					for (int i = 0; i < count; i++) {
						Song song = queue.get(i);
						Song newSong = songMap.get(Long.toString(song.id));
						if (newSong != null) {
							if (!TextUtils.equals(song.title, newSong.title) || !TextUtils.equals(song.album, newSong.album)
									|| !TextUtils.equals(song.artist, newSong.artist)) {
								song.title = newSong.title;
								song.album = newSong.album;
								song.albumId = newSong.albumId;
								song.artist = newSong.artist;
								song.artistId = newSong.artistId;
							}
						}
					}

					// Clearing the album forces loadCurrentSongInfo to query it again, in case
					// albumId changed.
					currentAlbum = null;
					loadCurrentSongInfo();
				}
			}
		}.executeOnExecutor(ThreadPools.serialExecutor);
	}

	@Override
	public void cycleRepeat() {
		// clear all queue songs but current
		if (queueIndex >= 0 && queueIndex < queue.size()) {
			Song song = queue.get(queueIndex);
			queue.clear();
			queue.add(song);
			queueIndex = 0;
		} else {
			queue.clear();
			queueIndex = -1;
		}
	}

	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	/**
	 * Created in onCreate; the player callbacks null-check it.
	 */
	private Scrobbler scrobbler;

	@Override
	public IBinder onBind(Intent intent) {
		// A client binding again makes notification updates possible once more after a stop
		// request.
		this.stopRequested = false;
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (AppLog.debugEnabled) {
			AppLog.markTime();
		}

		// Init equalizer presets
		EqualizerPresets.getInstance(this);

		// API 24 and above get the media-style creator; older versions get the remote-views one.
		notificationFactory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new MediaStyleNotificationCreator()
				: new RemoteNotificationCreator();
		albumArtLoader = new ArtworkLoader(this);
		database = new PlayerDatabaseHelper(this);
		scrobbler = new Scrobbler(this);
		notificationManager = NotificationManagerCompat.from(this);
		// The "playback" channel has to exist on API 26 and above before any notification is
		// posted to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new android.app.NotificationChannel(
					"playback", getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_LOW));
		}

		stopRequested = false;

		((BaseApplication) getApplication()).setMusicService(this);

		// The ComponentName names MusicReceiver as the media-button receiver for the session.
		mediaSession = new MediaSessionCompat(this, "MusicService", new ComponentName(getPackageName(),
				MusicReceiver.class.getName()), null);
		mediaSession.setCallback(new MediaButtonCallback());
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
				| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		// A local player is always created first; a cast connection swaps it later through
		// switchPlayback.
		playback = new LocalMusicPlayer(this);
		playback.setState(PlaybackState.STATE_NONE);
		playback.addListener(this);
		playback.play();

		sessionExtras = new Bundle();
		mediaSession.setExtras(sessionExtras);

		// Cast objects exist only with Play Services, which the cast callback and onDestroy check.
		if (AppUtils.isPlayServicesAvailable(this)) {
			castClient = CastPlayer.getInstance();
			castClient.addCastListener(castCallback);
			castSessionManager = CastRouteManager.getInstance(getApplicationContext());
		}
		registerReceiver(networkReceiver, ConnectivityIntents.connectivityFilter);

		// Runs last because restoreState calls seekTo and setQueueName on the player created
		// above.
		restoreState();

		if (AppLog.debugEnabled) {
			AppLog.logTiming("Create music service");
		}
	}

	@Override
	public void onDestroy() {
		// Set first so that artwork tasks and callbacks still running stop posting notifications.
		this.stopRequested = true;
		this.cachedArtwork = null;

		if (positionTimer != null) {
			positionTimer.cancel();
			positionTimer = null;
		}

		// shutdownNow interrupts a running artwork task and drops pending ones.
		artworkExecutor.shutdownNow();

		if (database != null) {
			database.close();
			database = null;
		}

		((BaseApplication) getApplication()).setMusicService(null);

		// Has to run before playback is nulled, because the saved position comes from the player.
		savePlayingState();

		if (castClient != null) {
			castClient.removeCastListener(castCallback);
			castClient.release();
		}

		try {
			// release() can throw SecurityException; it is logged so the rest of teardown still
			// runs.
			if (mediaSession != null) {
				mediaSession.release();
			}
		} catch (SecurityException se) {
			AppLog.logException(se);
		}

		if (playback != null) {
			playback.setShuffle(false);
			playback = null;
		}

		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(networkReceiver);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.stopRequested = false;

		// START_STICKY restarts can deliver a null intent, which skips command handling.
		if (intent != null) {
			try {
				String action = intent.getAction();
				String cmd = intent.getStringExtra("command");

				if ("com.draravel.play.cmd".equals(action)) {

					if ("widget_update".equals(cmd)) {
						// With a current song, loadCurrentSongInfo updates the widgets itself.
						// Otherwise all widgets, or only the listed ids, are redrawn directly.
						if (queue.size() != 0 && queueIndex >= 0) {
							loadCurrentSongInfo();
						} else {
							int[] appWidgetIds = intent.getIntArrayExtra("widget_ids");

							if (appWidgetIds == null) {
								// Update all widgets
								widget.updateWidgets(this, true, null);
							} else {
								// only update given widgets
								widget.startUpdate(this, appWidgetIds, true, null);
							}
						}
						return START_STICKY;
					}

					if (AppLog.debugEnabled) {
						AppLog.logInfo("Music Service command received: " + cmd, new Object[0]);
					}
					handleCommand(cmd);
				} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
					// Media-button intents delivered to the service go through the same key
					// handling as session events.
					new MediaButtonCallback().onMediaButtonEvent(intent);
				}

			} catch (Throwable t) {
				// Any failure while handling a command is logged, and the service keeps running.
				AppLog.logException(t);
			}
		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	public ArtworkLoader getAlbumArtLoader() {
		return albumArtLoader;
	}

	public long getPlaybackPosition() {
		// Player position, or 0 with no player.
		return playback == null ? 0 : playback.getPosition();
	}

	public void hideNotification() {
		// stopForeground(true) removes the foreground notification, and cancel removes one posted
		// with notify when the service was not in the foreground; both use id 100.
		if (notificationFactory != null) {
			notificationFactory.reset();
		}
		stopForeground(true);
		notificationManager.cancel(100);
	}

	public boolean isNotPlaying() {
		// True when there is no player or its isShuffle() is false.
		return playback == null || !playback.isShuffle();
	}

	public void shutdown() {
		// Do like stop button was pressed
		this.stopRequested = true;

		savePlayingState();

		if (inBackground) {
			hideNotification();
		}

		stopSelf();
	}

	/**
	 * Handle the callback for the song artwork.
	 */
	class AlbumImageCallback extends ArtworkLoader.Callback {

		/**
		 * The song the load was requested for, compared with the current song when the result
		 * arrives.
		 */
		private long songId;

		AlbumImageCallback(long songId) {
			this.songId = songId;
		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap) {

			if (AppLog.debugEnabled) {
				AppLog.logInfo("Load album image for song success.", new Object[0]);
			}

			// A null bitmap or a destroyed player ends the callback before any listener is told.
			if (bitmap == null || playback == null) {
				return;
			}

			if (queueIndex < 0 || queueIndex >= queue.size()) {
				return;
			}

			final Song song = queue.get(queueIndex);

			// if stale info, don't set
			if (songId != song.id) {
				return;
			}

			for (ArtworkListener listener : new ArrayList<>(artworkListeners)) {
				listener.onArtworkLoaded(song, bitmap);
			}

			// Notify notification only if song change.
			if (artworkFuture != null && !artworkFuture.isDone()) {
				// Cancelling the pending future and stopping the running task together mean only
				// the newest bitmap reaches the notification. Because of the 200 ms delay, skips
				// closer together than that run a single update.
				artworkFuture.cancel(true);
			}

			if (artworkUpdateTask != null && !artworkUpdateTask.isFinished()) {
				artworkUpdateTask.requestStop();
			}

			artworkUpdateTask = new ArtworkUpdateTask(bitmap, song);
			artworkFuture = artworkExecutor.schedule(artworkUpdateTask, 200, TimeUnit.MILLISECONDS);
		}

		@Override
		public void onLoadFailed() {
			if (AppLog.debugEnabled) {
				AppLog.logInfo("Load album image for song failed.", new Object[0]);
			}

			if (queueIndex < 0 || queueIndex >= queue.size()) {
				return;
			}

			Song song = queue.get(queueIndex);

			// if stale info, don't set
			if (songId != song.id) {
				return;
			}

			for (ArtworkListener listener : new ArrayList<>(artworkListeners)) {
				listener.onArtworkLoaded(song, null);
			}

			// Notify notification only if song change.
			if (artworkFuture != null && !artworkFuture.isDone()) {
				artworkFuture.cancel(true);
			}

			if (artworkUpdateTask != null && !artworkUpdateTask.isFinished()) {
				artworkUpdateTask.requestStop();
			}

			// A load failure posts a notification with the default image, unless the service is
			// stopping.
			if (!stopRequested && notificationFactory != null) {
				try {
					Notification notification = notificationFactory.createNotification(MusicService.this,
							R.drawable.img_notify);

					if (notification != null) {
						if (AppLog.debugEnabled) {
							AppLog.logInfo("update notification with default image: " + song.title, new Object[0]);
						}
						notificationManager.notify(100, notification);
					}
				} catch (Throwable t) {
					AppLog.logException(t);
				}
			}

			if (widget.hasWidgets(MusicService.this)) {
				widget.updateWidgets(MusicService.this, true, null);
			}

			// update media session information
			if (mediaSession != null) {
				try {
					MediaMetadataCompat meta = buildMetadata(song, queueIndex + 1, queue.size());
					if (AppLog.debugEnabled) {
						AppLog.logInfo("update session with image cleared: " + song.title, new Object[0]);
					}
					mediaSession.setMetadata(meta);
					// Cleared so that the next song's metadata does not carry this song's old
					// image.
					cachedArtwork = null; // load failed, clear cache.
				} catch (Throwable t) {
					AppLog.logException(t);
				}
			}
		}

	}

	class ArtworkUpdateTask extends PriorityThread {

		private Bitmap artwork;
		private Song song;

		public ArtworkUpdateTask(Bitmap artwork, Song song) {
			super(9);
			this.artwork = artwork;
			this.song = song;
		}

		/**
		 * Compares by reference, so a copy of the same song at the current index counts as a
		 * different song. Any exception from reading the queue off the main thread counts as not
		 * current.
		 */
		private boolean isCurrentSong() {
			try {
				if (queueIndex >= 0 && queueIndex < queue.size()) {
					Song current = queue.get(queueIndex);
					return current == song;
				}
			} catch (Throwable t) {
			}

			return false;
		}

		@Override
		public void runTask() {
			if (artwork == null || song == null || isStopRequested() || !isCurrentSong()) {
				return;
			}

			try {
				Bitmap notifyBitmap = null;
				// reduced image passed to the widgets, if any
				Bitmap widgetBitmap = null;
				if (!stopRequested) {
					try {
						// The notification bitmap is capped at 409600 bytes on API 16 and above,
						// and at 819200 bytes below that, where the reduced bitmap also goes to
						// the widgets.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							notifyBitmap = AppUtils.limitBitmapBytes(artwork, 200 * 1024 * 2);
						} else {
							notifyBitmap = AppUtils.limitBitmapBytes(artwork, 400 * 1024 * 2);
							widgetBitmap = notifyBitmap;
						}

						if (notifyBitmap != null && notificationFactory != null) {
							Notification notification = notificationFactory.updateArtwork(MusicService.this,
									notifyBitmap);
							if (notification != null) {
								if (AppLog.debugEnabled) {
									AppLog.logInfo("update notification with album image: " + song.title,
											new Object[0]);
								}
								notificationManager.notify(100, notification);
							}
						}
					} catch (Throwable t) {
						AppLog.logException(t);
					}
				}

				// Checked again because reducing the bitmap and building the notification can take
				// long enough for the song to change.
				if (isStopRequested() || !isCurrentSong()) {
					return;
				}

				if (widget.hasWidgets(MusicService.this)) {
					// pass album image directly
					widget.updateWidgets(MusicService.this, true, widgetBitmap == null ? artwork : widgetBitmap);
				}

				// update media session information
				if (mediaSession == null) {
					return;
				}

				boolean showArtworkForSession = PreferenceManager.getDefaultSharedPreferences(MusicService.this)
						.getBoolean("lockScreenArtwork", true);

				// With lock-screen artwork off, the metadata is sent without an image and the
				// cache is cleared.
				if (!showArtworkForSession) {
					try {
						MediaMetadataCompat meta = buildMetadata(song, queueIndex + 1, queue.size());
						if (AppLog.debugEnabled) {
							AppLog.logInfo("update session without image enabled: " + song.title, new Object[0]);
						}

						if (isStopRequested() || !isCurrentSong()) {
							return;
						}
						mediaSession.setMetadata(meta);
						cachedArtwork = null;
					} catch (Throwable t) {
						AppLog.logException(t);
					}
				} else {
					try {
						Bitmap bitmap = null;

						// Scaled to fit 800 by 480; a null result ends the update without touching
						// the session.
						bitmap = AppUtils.scaleBitmapToFit(artwork, 800, 480);

						if (bitmap == null) {
							return;
						}

						// make a copy
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && bitmap == artwork) {
							bitmap = artwork.copy(Bitmap.Config.RGB_565, false);
						}

						if (bitmap == null) {
							return;
						}

						MediaMetadataCompat meta = buildMetadata(song, queueIndex + 1, queue.size());
						if (meta != null) {
							meta = new MediaMetadataCompat.Builder(meta).putBitmap(
									MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap).build();

							if (AppLog.debugEnabled) {
								AppLog.logInfo("update session with image: " + song.title, new Object[0]);
							}

							// Last check right before publishing, so a finished scale cannot put
							// this image on another song.
							if (isStopRequested() || !isCurrentSong()) {
								return;
							}

							mediaSession.setMetadata(meta);
							cachedArtwork = bitmap;
						}

					} catch (Throwable t) {
						AppLog.logException(t);

						// After an out-of-memory error, a garbage collection is requested before
						// the task ends.
						if (t instanceof OutOfMemoryError) {
							System.gc();
						}
					}
				}
			} finally {
				// reset the references
				this.artwork = null;
				this.song = null;
			}
		}
	}

}
