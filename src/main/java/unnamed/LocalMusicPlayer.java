/*
 * Plays songs on the device with MediaPlayer, handling audio focus, headphone unplugging and
 * gapless transitions. queueSong requests focus, registers the noisy receiver and prepares the
 * current player synchronously. applyPlayerState then starts, seeks or ducks it according to
 * audioFocusState and pendingPlay, and onSeekComplete finishes a buffered start. setSong prepares
 * a second player on the same session asynchronously and chains it; onCompletion swaps it in. next
 * pauses, setShuffle stops and releases everything, and state changes go to the single
 * PlayerListener.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

import java.io.File;

/**
 * The Music Player implementation for the local Android MediaPlayer
 */
public class LocalMusicPlayer implements PlayerController, AudioManager.OnAudioFocusChangeListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Id of the current song as the decimal string of Song.id; a different id in queueSong
	 * restarts from position 0.
	 */
	private volatile String mediaId;
	/**
	 * Saved offset in milliseconds used to resume or seek; getPosition prefers the live player
	 * position while playing.
	 */
	private volatile int position;
	private PlaybackState state = PlaybackState.STATE_NONE;

	private MediaPlayer mediaPlayer, nextPlayer;
	private AudioEffects audioEffects;
	private final AudioManager audioManager;
	private final EqualizerPrefs equalizerSettings;

	/**
	 * Set when focus is lost without ducking while playing; regaining focus turns it into
	 * pendingPlay.
	 */
	private boolean resumeOnFocus = false;
	// 0: no focus, 1: no focus but ducking allowed, 2: focus held
	private int audioFocusState = 0;

	private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sends a pause command to MusicService only when isShuffle reports active or pending
			// playback.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug("Headphones disconnected.");
				}

				if (isShuffle()) {
					Intent toStart = new Intent(context, MusicService.class);
					toStart.setAction("com.draravel.play.cmd");
					toStart.putExtra("command", "pause");
					service.startService(toStart);
				}
			}
		};
	};

	/**
	 * Guards against double registration; it is set to true even when registerReceiver throws
	 * IllegalArgumentException.
	 */
	private volatile boolean receiverRegistered;

	private PlayerListener listener;
	private final MusicService service;

	/**
	 * Strings containing :// are treated as URIs and replaced by a file path when AppUtils
	 * resolves one; anything else, including empty input, is returned unchanged.
	 */
	private String resolveUri(String uriString) {
		// For uris, resolve the real path here when one can be found
		if (!TextUtils.isEmpty(uriString) && uriString.contains("://")) {
			String resolved = AppUtils.getPathFromUri(service, Uri.parse(uriString));
			if (!TextUtils.isEmpty(resolved)) {
				uriString = resolved;
			}
		}

		return uriString;
	}

	/**
	 * With false this does nothing; with true both players are reset and released and the effects
	 * released, so the next queueSong builds new ones.
	 */
	private void releasePlayers(boolean releaseAll) {
		if (releaseAll) {
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (nextPlayer != null) {
				nextPlayer.reset();
				nextPlayer.release();
				nextPlayer = null;
			}
			if (audioEffects != null) {
				audioEffects.releaseEffects();
				audioEffects = null;
			}
		}
	}

	/**
	 * Set by queueSong or regained focus; applyPlayerState acts on it once and clears it.
	 */
	private boolean pendingPlay;

	/**
	 * True only after the next player finished async preparation and was chained; onCompletion
	 * swaps players only then.
	 */
	private boolean nextPrepared;
	/**
	 * Id of the chained next song; it becomes mediaId when the swap happens.
	 */
	private volatile String nextMediaId;

	public LocalMusicPlayer(MusicService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		this.equalizerSettings = new EqualizerPrefs(service);
	}

	/**
	 * Asks for focus only when it is not already held; a refusal leaves audioFocusState unchanged.
	 */
	private void requestAudioFocus() {
		if (audioFocusState != 2) {
			try {
				if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					audioFocusState = 2;
				}
			} catch (SecurityException se) {
				AppLog.logException(se);
			}
		}
	}

	private void abandonAudioFocus() {
		if (audioFocusState == 2) {
			// The state drops to 0 only if the release is granted.
			if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				audioFocusState = 0;
			}
		}
	}

	/**
	 * Without focus, this pauses through next() if playing. Ducking sets the volume to 0.2 and
	 * full focus sets it to 1.0. Then, if pendingPlay is set, the player starts directly when it
	 * already sits at the stored position; otherwise it seeks there and marks buffering so
	 * onSeekComplete starts it. Example: position 0 on a freshly prepared player starts at once,
	 * while position 30000 seeks first.
	 */
	private void applyPlayerState() {
		if (audioFocusState == 0) {
			// We don't have audio focus and can't duck, so we have to pause
			if (state == PlaybackState.STATE_PLAYING) {
				next();
			}
		} else { // we have audio focus:
			if (audioFocusState == 1) {
				if (mediaPlayer != null) {
					mediaPlayer.setVolume(0.2f, 0.2f); // we'll be relatively quiet
				}
			} else {
				if (mediaPlayer != null) {
					mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud again
				}
			}

			// If we were playing when we lost focus, we need to resume playing.
			if (pendingPlay) {
				if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug("configMediaPlayerState startMediaPlayer. seeking to " + position);
					}
					if (position == mediaPlayer.getCurrentPosition()) {
						mediaPlayer.start();
						state = PlaybackState.STATE_PLAYING;
					} else {
						mediaPlayer.seekTo(position);
						state = PlaybackState.STATE_BUFFERING;
					}
				}

				pendingPlay = false;
			}
		}

		if (listener != null) {
			listener.onStateChanged(state);
		}
	}

	private void prepareMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = createMediaPlayer();
			// A new player also runs previous(), which attaches audio effects to its session; an
			// existing player is only reset for new data.
			previous(); // call this to create the audio effects
		} else {
			mediaPlayer.reset();
		}
	}

	private MediaPlayer createMediaPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		// A partial wake lock keeps the CPU running during playback with the screen off.
		mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);

		return mediaPlayer;
	}

	private void registerNoisyReceiver() {
		if (!receiverRegistered) {
			try {
				service.registerReceiver(noisyReceiver, noisyFilter);
			} catch (IllegalArgumentException e) {
				// Do nothing
			}

			receiverRegistered = true;
		}
	}

	private void unregisterNoisyReceiver() {
		if (receiverRegistered) {
			try {
				service.unregisterReceiver(noisyReceiver);
			} catch (IllegalArgumentException e) {
				// Do nothing
			}
			receiverRegistered = false;
		}
	}

	private boolean hasNextPlayer() {
		return nextPrepared && nextPlayer != null;
	}

	@Override
	public void play() {

	}

	@Override
	public void seekTo(int position) {
		this.position = position;
	}

	@Override
	public void setState(PlaybackState state) {
		this.state = state;
	}

	@Override
	public void addListener(PlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSong(Song song) {
		// Does nothing below API 16, which lacks setNextMediaPlayer, or before a current player
		// exists. A null song releases and unchains any next player.
		if (Build.VERSION.SDK_INT < 16 || mediaPlayer == null) {
			return;
		}

		nextPrepared = false;

		if (song == null) {
			if (Build.VERSION.SDK_INT >= 16) {
				if (nextPlayer != null) {
					nextPlayer.release();
					nextPlayer = null;
				}

				// reset next player to null to prevent cross song transition
				try {
					mediaPlayer.setNextMediaPlayer(null);
				} catch (Throwable e) {
					AppLog.logException(e);
				}
			}
			return;
		}

		if (nextPlayer == null) {
			nextPlayer = createMediaPlayer();
			// The next player shares the current audio session, so effects attached to it still
			// apply after the swap.
			nextPlayer.setAudioSessionId(mediaPlayer.getAudioSessionId());
		} else {
			nextPlayer.reset();
		}

		// Listeners stay detached until chaining succeeds, so a failing next player does not
		// report through this object.
		nextPlayer.setOnErrorListener(null);
		nextPlayer.setOnCompletionListener(null);

		try {
			nextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			nextPlayer.setDataSource(resolveUri(song.path));
			nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// only chain a player other than the current one
					if (mediaPlayer != null && mediaPlayer != mp) {
						if (Build.VERSION.SDK_INT >= 16) {
							try {
								mediaPlayer.setNextMediaPlayer(mp);
								mp.setOnErrorListener(LocalMusicPlayer.this);
								mp.setOnCompletionListener(LocalMusicPlayer.this);
								nextPrepared = true;
								nextMediaId = Long.toString(song.id);
							} catch (Exception e) {
								AppLog.logException(e);
								nextPrepared = false;
							}
						}
					}
				}
			});
			nextPlayer.prepareAsync();
		} catch (Exception e) {
			// Any setup failure drops the next player, leaving no chain and nextPrepared false.
			if (nextPlayer != null) {
				nextPlayer.release();
			}

			nextPlayer = null;
		}
	}

	@Override
	public void setQueueName(String mediaId) {
		this.mediaId = mediaId;
	}

	@Override
	public void setShuffle(boolean enable) {
		// Stops playback; the listener hears the stopped state only when enable is true.
		this.state = PlaybackState.STATE_STOPPED;

		if (enable) {
			if (listener != null) {
				listener.onStateChanged(this.state);
			}
		}

		// The position is read before the players are released below.
		this.position = getPosition();
		this.abandonAudioFocus();
		this.unregisterNoisyReceiver();
		releasePlayers(true);
	}

	@Override
	public void setRepeatPosition(int position) {
		// Without a player, only stores the position for the next start. With one, it seeks, and a
		// playing player becomes buffering so onSeekComplete restarts it.
		if (mediaPlayer == null) {
			this.position = position;
		} else {
			if (mediaPlayer.isPlaying()) {
				state = PlaybackState.STATE_BUFFERING;
			}

			mediaPlayer.seekTo(position);

			if (listener != null) {
				listener.onStateChanged(state);
			}
		}
	}

	@Override
	public void queueSong(Song song) {
		pendingPlay = true;
		requestAudioFocus();
		registerNoisyReceiver();

		String id = Long.toString(song.id);
		boolean isNewSong = !TextUtils.equals(id, this.mediaId);

		if (isNewSong) {
			this.position = 0;
			this.mediaId = id;
		}

		// Resuming the same paused song reuses the existing player through applyPlayerState; every
		// other case rebuilds the player from the song path.
		if (this.state == PlaybackState.STATE_PAUSED && !isNewSong && mediaPlayer != null) {
			applyPlayerState();
		} else {
			state = PlaybackState.STATE_STOPPED;

			releasePlayers(false);

			String uri = song.path;
			try {
				prepareMediaPlayer();
				state = PlaybackState.STATE_BUFFERING;

				uri = resolveUri(song.path);

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(uri);
				// Blocks the calling thread until the source is ready.
				mediaPlayer.prepare(); // blocking, can use prepareAsync coupled with the OnPreparedListener

				applyPlayerState();

				if (listener != null) {
					listener.onStateChanged(state);
				}
			} catch (Exception e) {
				// The log separates a local file that exists but failed to play from a missing
				// file or a URI.
				if (uri != null && !uri.contains("://") && new File(uri).exists()) {
					AppLog.logException(new IllegalStateException("Error when playing song which exists: " + uri + " Message: " + e.getMessage(), e));
				} else {
					AppLog.logException(new IllegalStateException("Error when playing song which not exists: " + uri));
				}

				if (listener != null) {
					listener.onError("Exception playing song: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public boolean isShuffle() {
		// Reports active or pending playback: a queued start, a resume owed after focus loss, or a
		// playing player.
		return pendingPlay || resumeOnFocus || (mediaPlayer != null && mediaPlayer.isPlaying());
	}

	@Override
	public int getPosition() {
		return mediaPlayer != null && mediaPlayer.isPlaying() ? mediaPlayer.getCurrentPosition() : position;
	}

	@Override
	public void next() {
		// Saves the live position when playing, then reports paused whatever the previous state;
		// focus is kept but the noisy receiver is dropped.
		if (state == PlaybackState.STATE_PLAYING) {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				position = mediaPlayer.getCurrentPosition();
			}
			releasePlayers(false);
		}

		state = PlaybackState.STATE_PAUSED;

		if (listener != null) {
			listener.onStateChanged(state);
		}

		unregisterNoisyReceiver();
	}

	@Override
	public String getQueueName() {
		return this.mediaId;
	}

	@Override
	public PlaybackState getState() {
		return state;
	}

	@Override
	public void previous() {
		// Attaches effects to the current session, recreating them when the session id changed,
		// then applies the current equalizer settings.
		if (mediaPlayer != null) {
			int audioSessionId = mediaPlayer.getAudioSessionId();
			if (audioEffects == null) {
				audioEffects = new AudioEffects(equalizerSettings, audioSessionId);
			} else if (audioEffects.getAudioSessionId() != audioSessionId) {
				audioEffects.releaseEffects();
				audioEffects = new AudioEffects(equalizerSettings, audioSessionId);
			}
			audioEffects.applyEffects();
		}
	}

	@Override
	public boolean isPlaying() {
		// Returns the gapless playback preference, defaulting to true.
		return PreferenceManager.getDefaultSharedPreferences(service).getBoolean("gaplessPlayback", true);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Gain sets full focus and queues any owed resume; the loss types set state 1 for ducking
		// or 0 otherwise. Example: a transient loss while playing sets resumeOnFocus and
		// applyPlayerState pauses; a later gain sets pendingPlay and resumes at the saved
		// position.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN :
				// resume playback
				audioFocusState = 2;

				if (resumeOnFocus) { // The application should continue playing music when the audio focus is regained
					pendingPlay = true;
					resumeOnFocus = false;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK :
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT :
			case AudioManager.AUDIOFOCUS_LOSS :
				boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

				audioFocusState = canDuck ? 1 : 0;

				boolean lostTransientFocus = state == PlaybackState.STATE_PLAYING && !canDuck;

				if (lostTransientFocus) {
					// resume later only if we were playing and can't duck
					resumeOnFocus = true;
				}
				break;
			default :
				AppLog.logErrorMessage("onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
				break;
		}

		applyPlayerState();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		boolean isGapless = false;

		// When a next player was chained, the finished one is released and the next promoted with
		// its id; the listener learns whether this gapless swap happened.
		if (hasNextPlayer()) {
			// MediaPlayer is done.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			// The pre-prepared next player becomes the new mediaPlayer
			mediaPlayer = nextPlayer;
			mediaId = nextMediaId;

			// The reference is no longer needed
			nextPlayer = null;
			isGapless = true;
		}

		if (listener != null) {
			listener.onPlayingChanged(isGapless);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (listener != null) {
			listener.onError("MediaPlayer error " + what + " (" + extra + ")");
		}

		// Returning true stops MediaPlayer from also calling onCompletion for this error.
		return true; // true indicates we handled the error
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		position = mp.getCurrentPosition();

		// Buffering here means the seek was made to start playback, so the player starts now.
		if (state == PlaybackState.STATE_BUFFERING) {
			mediaPlayer.start();
			state = PlaybackState.STATE_PLAYING;
		}

		if (listener != null) {
			listener.onStateChanged(state);
		}
	}

}
