/*
 * Drives playback on a remote cast receiver through the shared CastPlayer instance, using a
 * CastHelper started alongside it for the stream and artwork URLs. play() must run first to attach
 * the status listener and start the helper; ensureInitialized calls it on demand, and setShuffle
 * undoes it. Commands load a Song as MediaInfo carrying its id in custom data, then resume or
 * pause it. position and mediaId are kept locally so they survive reloads. Remote status callbacks
 * arrive through castListener, are mapped to PlaybackState and song changes, and go to the single
 * PlayerListener.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.draravel.play.model.Album;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for the Cast playback. It communicates to the remote Google Cast
 * receiver side to manipulate playback requests and query player status. The
 * response from the remote player, such as status change and playback finished
 * are reported to the listener.
 */
public class CastMusicPlayer implements PlayerController {

	private MusicService service;
	private CastPlayer castPlayer;
	private CastHelper castHelper;

	/**
	 * Last known offset: it seeds loadCastMedia and is what getPosition returns while
	 * disconnected; loading a different item resets it to 0.
	 */
	private volatile int position;
	/**
	 * Id of the current item as the decimal string of Song.id; compared with the itemId in remote
	 * custom data to detect song changes.
	 */
	private volatile String mediaId;
	private PlaybackState state = PlaybackState.STATE_NONE;

	private PlayerListener listener;
	/**
	 * Duration of the song last started; when it is 1000 or less, the once-per-second throttle on
	 * idle reports is bypassed.
	 */
	private long duration;
	/**
	 * Time of the last idle update, used to throttle finish and error reports.
	 */
	private long lastNotifyTime;
	private boolean initialized;
	/**
	 * Set once remote metadata has matched, so that a later mismatch triggers exactly one reload.
	 */
	private boolean metadataSent = false;

	private final CastStatusListener castListener = new CastStatusListener() {
		@Override
		public void onMetadataUpdated() {
			CastMusicPlayer.this.onCastMetadataUpdated();
		}

		@Override
		public void onStatusUpdated() {
			CastMusicPlayer.this.onRemoteStatusUpdated();
		}
	};

	public CastMusicPlayer(MusicService service) {
		this.service = service;
	}

	/**
	 * Resets position to 0 only when itemId differs from mediaId, so a position stored for the
	 * same item is kept and used as the load offset. Throws IllegalArgumentException when service
	 * is null or the id is unknown.
	 */
	private void loadCastMedia(String itemId, boolean autoPlay) throws JSONException, CastException,
			CastStateException {
		if (service == null) {
			throw new IllegalArgumentException("Music Service should not be null.");
		}

		Song song = service.getSong(itemId);

		if (song == null) {
			throw new IllegalArgumentException("Song instance with id " + itemId + " can not be found.");
		}

		if (!TextUtils.equals(itemId, this.mediaId)) {
			this.mediaId = itemId;
			this.position = 0;
		}

		MediaInfo mediaInfo = buildMediaInfo(song);
		castPlayer.loadMedia(mediaInfo, autoPlay, position, mediaInfo.getCustomData());
	}

	/**
	 * Returns true when the item has no metadata or no helper exists to check it. Otherwise it is
	 * true only if the helper accepts the metadata. The first mismatch after an accepted match
	 * reloads once and clears metadataSent; further mismatches just return false.
	 */
	private boolean isItemReady(MediaInfo item) {
		boolean ready = false;
		if (null != item) {
			if (item.getMetadata() != null && castHelper != null) {
				if (castHelper.isMetadataReady(item.getMetadata())) {
					ready = true;
					metadataSent = true;
				} else if (metadataSent) {
					// metadata no longer matches what was sent before
					castPlayer.reload();
					metadataSent = false;
				}
			} else {
				ready = true;
			}
		}

		return ready;
	}

	/**
	 * The custom data holds the song id as a string so status callbacks can map the remote item
	 * back. Example: song id 42 gives itemId "42" and the stream URL the helper returns for "42".
	 */
	private MediaInfo buildMediaInfo(Song song) throws JSONException {
		String itemId = Long.toString(song.id);
		JSONObject customData = new JSONObject();
		customData.put("itemId", itemId);

		MediaMetadata metadata = new MediaMetadata(3);

		metadata.putString("com.google.android.gms.cast.metadata.TITLE", song.title);
		// The artist value "<unknown>" is replaced by the localized unknown-artist string.
		metadata.putString("com.google.android.gms.cast.metadata.ARTIST", "<unknown>".equals(song.artist) ? service.getString(R.string.unknown_artist) : song.artist);
		Album album = MediaLibrary.albumOfSong(service, song);
		String artist = album == null ? null : album.artist;
		// The album artist falls back to the song artist when no album is found or the album has
		// no artist.
		if (artist == null) {
			metadata.putString("com.google.android.gms.cast.metadata.ALBUM_ARTIST", song.artist);
		} else {
			metadata.putString("com.google.android.gms.cast.metadata.ALBUM_ARTIST", "<unknown>".equals(artist) ? service.getString(R.string.unknown_artist) : artist);
		}
		metadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", song.album);

		// An album URL is only looked up when the album's own art field is empty; otherwise url
		// stays null and the helper serves the album's own art.
		String url = album != null && TextUtils.isEmpty(album.albumArt) ? ArtworkLoader.getAlbumArtUrl(album) : null;

		// Uses the helper's per-item artwork URL when no album URL was looked up or the lookup
		// returned empty.
		String imageUrl = TextUtils.isEmpty(url) ? castHelper.getArtworkUrl(itemId) : url;

		// encodedPath takes the URL text as already encoded.
		WebImage image = new WebImage(new Uri.Builder().encodedPath(imageUrl).build());

		// The same image is added twice.
		metadata.addImage(image);
		metadata.addImage(image);

		return new MediaInfo.Builder(castHelper.getMusicUrl(itemId))
				.setContentType(AppUtils.getMimeType(song.path, "audio/*"))
				.setStreamType(1)
				.setMetadata(metadata)
				.setCustomData(customData)
				.build();
	}

	private void onRemoteStatusUpdated() {
		int playerState = castPlayer.getPlaybackState();
		int reason = castPlayer.getIdleReason();

		if (AppLog.debugEnabled) {
			AppLog.logDebug("onRemoteMediaPlayerStatusUpdated: " + playerState);
		}

		// Updates are dropped while the remote item's metadata is not ready; an exception while
		// reading the media info is swallowed and processing continues.
		try {
			MediaInfo media = castPlayer.getRemoteMediaInfo();
			if (media != null && isItemReady(media) == false) {
				return;
			}
		} catch (Exception e) {
		}

		// Remote state 2 maps to playing and 3 to paused, and both also check for a song change.
		// State 4 maps to buffering; state 1 is idle, where only reasons 1 and 4 are reported.
		switch (playerState) {
			case 2 :
				this.state = PlaybackState.STATE_PLAYING;
				this.onCastMetadataUpdated();
				if (listener != null) {
					listener.onStateChanged(state);
				}
				break;

			case 3 :
				this.state = PlaybackState.STATE_PAUSED;
				this.onCastMetadataUpdated();
				if (listener != null) {
					listener.onStateChanged(state);
				}
				break;

			case 4 :
				this.state = PlaybackState.STATE_BUFFERING;
				if (listener != null) {
					listener.onStateChanged(state);
				}
				break;

			case 1 : // idle
				// Reason 1 is reported as finished. Example: two updates 400 ms apart on a
				// 3-minute song give one report, but on a song of 1000 ms or less both are
				// reported. lastNotifyTime moves on every update, even unreported ones.
				if (reason == 1) {
					long now = System.currentTimeMillis();
					// report at most once per second
					if (listener != null && (now - lastNotifyTime >= 1000 || this.duration <= 1000)) {
						listener.onPlayingChanged(false); // playback finished
					}
					lastNotifyTime = now;
				} else if (reason == 4) {
					long now = System.currentTimeMillis();
					// report at most once per second
					if (listener != null && (now - lastNotifyTime >= 1000 || this.duration <= 1000)) {
						listener.onError("Cast playback error.");
					}
					lastNotifyTime = now;
				}
				// other idle reasons are ignored
				break;

			default :
				if (AppLog.debugEnabled) {
					AppLog.logDebug("State default: " + playerState);
				}
				break;
		}


	}

	/**
	 * When the remote itemId differs from mediaId, adopts it, fires onSongChanged and refreshes
	 * position from the remote player; any exception is only logged.
	 */
	private void onCastMetadataUpdated() {
		try {
			MediaInfo item = castPlayer.getRemoteMediaInfo();
			if (isItemReady(item)) {
				JSONObject customData = item.getCustomData();
				if (customData != null && customData.has("itemId")) {
					String itemId = customData.getString("itemId");
					if (!TextUtils.equals(mediaId, itemId)) {
						mediaId = itemId;
						if (listener != null) {
							listener.onSongChanged(itemId);
						}
						this.position = getPosition();
					}
				}
			}
		} catch (Exception e1) {
			AppLog.logError("Exception processing update metadata", e1, new Object[0]);
		}
	}

	/**
	 * Lets every command run before an explicit play() by doing that setup lazily.
	 */
	private void ensureInitialized() {
		if (!initialized) {
			this.play();
		}
	}

	@Override
	public void play() {
		castPlayer = CastPlayer.getInstance();
		castPlayer.addCastListener(castListener);

		// Stops any previous helper before a new one is started, so only the latest helper runs.
		if (castHelper != null) {
			castHelper.stop();
		}

		castHelper = new CastHelper(service);
		castHelper.start();
		initialized = true;
	}

	@Override
	public void seekTo(int position) {
		// Only records the offset for the next load or resume; the remote player is not sought.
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
		// no need
	}

	@Override
	public void setQueueName(String mediaId) {
		// The next load treats this id as the current item and so keeps the stored position.
		this.mediaId = mediaId;
	}

	/**
	 * Tears down: detaches the status listener, marks the state stopped and stops the helper. It
	 * clears initialized so the next command re-runs play(). The listener hears the stopped state
	 * only when enable is true.
	 */
	@Override
	public void setShuffle(boolean enable) {
		if (castPlayer != null) {
			castPlayer.removeCastListener(castListener);
		}

		state = PlaybackState.STATE_STOPPED;
		if (enable) {
			if (listener != null) {
				listener.onStateChanged(state);
			}
		}

		if (castHelper != null) {
			castHelper.stop();
			castHelper = null;
		}

		initialized = false;
	}

	/**
	 * Seeks the loaded remote media. If nothing is loaded, it stores the position and loads
	 * mediaId paused at that offset, or reports an error when no id is known.
	 */
	@Override
	public void setRepeatPosition(int position) {
		try {
			ensureInitialized();
		} catch (Throwable e) {
			AppUtils.showErrorById(service, R.string.ccl_failed_to_connect, e, false);
			return;
		}

		try {
			if (castPlayer.isRemoteMediaLoaded()) {
				castPlayer.seek(position);
				this.position = position;
			} else {
				if (this.mediaId == null) {
					if (this.listener != null) {
						this.listener.onError("seekTo cannot be calling in the absence of mediaId.");
					}
				} else {
					this.position = position;
					loadCastMedia(this.mediaId, false);
				}
			}
		} catch (Exception e) {
			AppLog.logError("Exception seek cast playback", e, new Object[0]);
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}

	/**
	 * Plays a song. If the remote player already holds it, the song resumes with a plain play when
	 * the stored position equals the remote one, and otherwise with playFrom. Any other case loads
	 * the song with autoplay. The state stays buffering until remote status updates arrive.
	 */
	@Override
	public void queueSong(Song song) {
		try {
			ensureInitialized();
		} catch (Throwable e) {
			AppUtils.showErrorById(service, R.string.ccl_failed_to_connect, e, false);
			return;
		}

		try {
			if (castPlayer.isRemoteMediaLoaded()) {
				// Media is loaded remotely. Check if it is the given song.
				boolean same = false;

				MediaInfo mediaInfo = castPlayer.getRemoteMediaInfo();

				if (mediaInfo != null) {
					JSONObject customData = mediaInfo.getCustomData();
					if (customData != null && customData.has("itemId")) {
						String itemId = customData.getString("itemId");

						// Ids are compared as strings, matching the itemId that buildMediaInfo
						// stored.
						if (TextUtils.equals(Long.toString(song.id), itemId)) {
							mediaId = itemId;
							same = true;
						}
					}
				}

				if (same) {
					// The song is the same. resume playing
					state = PlaybackState.STATE_BUFFERING;
					// resume from the stored position
					if (position == castPlayer.getCurrentPosition()) {
						castPlayer.play();
					} else {
						castPlayer.playFrom(position);
					}

					if (listener != null) {
						listener.onStateChanged(state);
					}

					duration = song.duration;
					return;
				}
			}
		} catch (Exception e1) {
			// A failure in the resume check is only logged, and control falls through to a fresh
			// load.
			AppLog.logError("Exception resuming previous playback", e1, new Object[0]);
		}

		try {
			state = PlaybackState.STATE_BUFFERING;
			loadCastMedia(Long.toString(song.id), true);
			if (listener != null) {
				listener.onStateChanged(state);
			}
			duration = song.duration;
		} catch (Exception e) {
			AppLog.logError("Exception loading media", e, new Object[0]);

			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}

	@Override
	public boolean hasNext() {
		// Reports only whether the cast player is connected.
		return castPlayer != null && castPlayer.isConnected();
	}

	@Override
	public boolean isShuffle() {
		boolean result = false;
		try {
			// True only while connected and remote media is playing; an exception yields false.
			result = castPlayer != null && castPlayer.isConnected() && castPlayer.isRemoteMediaPlaying();
		} catch (Exception e) {
			AppLog.logError("Exception calling isRemoteMoviePlaying", e, new Object[0]);
		}
		return result;
	}

	@Override
	public int getPosition() {
		// While disconnected, returns the stored position; while connected, returns the remote
		// position, or -1 if reading it throws.
		int result;
		if (castPlayer == null || !castPlayer.isConnected()) {
			result = this.position;
		} else {
			try {
				result = (int) castPlayer.getCurrentPosition();
			} catch (Exception e) {
				AppLog.logError("Exception getting media position", e, new Object[0]);
				result = -1;
			}
		}
		return result;
	}

	@Override
	public void next() {
		try {
			ensureInitialized();
		} catch (Throwable e) {
			AppUtils.showErrorById(service, R.string.ccl_failed_to_connect, e, false);
			return;
		}

		try {
			// Pauses loaded media and keeps its offset; with nothing loaded, it loads mediaId
			// without autoplay instead.
			if (castPlayer.isRemoteMediaLoaded()) {
				castPlayer.pause();
				this.position = (int) castPlayer.getCurrentPosition();
			} else {
				loadCastMedia(this.mediaId, false);
			}
		} catch (Exception e) {
			AppLog.logError("Exception pausing cast playback", e, new Object[0]);
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}

	@Override
	public void previous() {
		//no_op
	}

	@Override
	public boolean isPlaying() {
		// This controller always reports false.
		return false;
	}

	@Override
	public String getQueueName() {
		return mediaId;
	}

	@Override
	public PlaybackState getState() {
		return state;
	}
}
