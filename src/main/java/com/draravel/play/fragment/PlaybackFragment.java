/*
 * Runs the compact now-playing bar: title, artist, artwork, a progress bar in seconds, and
 * previous, play/pause and next buttons that drive the host MusicActivity's QueueController. A
 * song change fills the views, loads artwork and shows the bar. It also starts a background check
 * that hides the bar again if the song has left the library. A state change updates the button and
 * progress and hides the bar on stop. A tap or an upward fling opens PlayerActivity, with a shared
 * artwork transition when the loader already holds a bitmap. Artwork preferences read in onCreate
 * are compared in onResume to decide whether to reload the image.
 */
package com.draravel.play.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.play.MusicActivity;
import com.draravel.play.PlayerActivity;
import com.draravel.play.model.Album;
import com.draravel.play.model.Song;
import com.draravel.play.view.ProgressView;

import java.lang.ref.WeakReference;

import unnamed.AnimatedMenuDrawable;
import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.ArtworkLoader;
import unnamed.MediaLibrary;
import unnamed.PlayStateEvent;
import unnamed.PlaybackState;
import unnamed.QueueController;
import unnamed.SongChangedEvent;
import unnamed.SourceListener;
import unnamed.TintedStateDrawable;
import unnamed.ThreadPools;

public class PlaybackFragment extends Fragment implements SourceListener {
	/**
	 * The song from the latest change event; openPlayer, the existence check and AlbumArtCallback
	 * all read it.
	 */
	private Song song;
	private Album album;
	/**
	 * False until the first play-state event, then true for the fragment's lifetime; passed to the
	 * drawable's transition.
	 */
	private boolean stateReceived;

	private TextView titleView;
	private TextView artistView;
	private ImageView albumArtView;
	private ImageView playButton;

	private ProgressView progressView;
	private AnimatedMenuDrawable playPauseDrawable;

	private ArtworkLoader artworkLoader;
	private AsyncTask<Void, Void, Boolean> stateTask;

	/**
	 * Minimum fling distance in pixels, also compared against vertical speed in pixels per second.
	 */
	private int swipeThreshold;

	private boolean showArtwork = true;
	/**
	 * Last seen preference values, used only to detect changes in onResume.
	 */
	private boolean downloadArtwork = true;

	@SuppressLint("PrivateResource")
	private void showFragment() {
		try {
			// Show runs only while the fragment is hidden, so a bar hidden after playback stopped
			// comes back with the next song.
			if (getFragmentManager() != null && isHidden()) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// no animation
				ft.setCustomAnimations(0, 0);
				ft.show(this).commit();
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}

	}

	@SuppressLint("PrivateResource")
	private void hideFragment() {
		try {
			// Unlike showFragment, this commits a hide even when the bar is already hidden.
			if (getFragmentManager() != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// no animation
				ft.setCustomAnimations(0, 0);
				ft.hide(this).commit();
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}

	}

	private void openPlayer() {
		FragmentActivity activity = getActivity();

		// Before the first song event there is nothing to open, so taps and flings do nothing.
		if (activity == null || song == null) {
			return;
		}

		Intent intent = new Intent(activity, PlayerActivity.class);
		intent.putExtra("song", song);
		intent.putExtra("album", album);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// the shared artwork transition is only used when artwork is available
		if (artworkLoader.getSongBitmap(song) == null && artworkLoader.getAlbumBitmap(album, false) == null) {
			startActivity(intent);
		}
		else {
			// Only the transition launch carries the current orientation extra.
			intent.putExtra("orientation", getResources().getConfiguration().orientation);

			// Pairs albumArtView with a name built from the album id, e.g. albumId 42 gives
			// "shared_playback_image_42".
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair<View, String>(albumArtView, "shared_playback_image_" + song.albumId));
			try {
				ActivityCompat.startActivity(activity, intent, options.toBundle());
			} catch (Throwable t) {
				// If the transition launch throws, the error is logged and the player opens
				// without it.
				AppLog.logException(t);
				startActivity(intent);
			}
		}

	}

	public QueueController getPlaybackController() {
		// Null when the host is not a MusicActivity; every button then does nothing.
		return getActivity() instanceof MusicActivity ? ((MusicActivity) getActivity()).getPlayer() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.playback, container, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlayer();
			}
		});

		view.setOnTouchListener(new View.OnTouchListener() {
			private final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					float distanceX = e2.getX() - e1.getX();
					float distanceY = e2.getY() - e1.getY();
					// Rejects mostly horizontal flings and those too short or slow; e.g. at
					// density 2 the threshold is 60, so a 50-pixel vertical fling is ignored.
					if (Math.abs(distanceX) > Math.abs(distanceY) || Math.abs(distanceY) <= swipeThreshold || Math.abs(velocityY) <= swipeThreshold) {
						return false; // We don't consume the event
					}

					// Screen Y grows downward, so a negative distance is an upward fling, the only
					// direction that opens the player.
					if (distanceY < 0) {
						openPlayer();
						return true; // Consume the event
					}

					return false; // We don't consume the event
				}
			});

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		titleView = (TextView) view.findViewById(R.id.text1);
		// Selection lets a long title scroll as a marquee when the layout enables it.
		titleView.setSelected(true);
		artistView = (TextView) view.findViewById(R.id.text2);
		albumArtView = (ImageView) view.findViewById(R.id.image);

		ImageView prevButton = (ImageView) view.findViewById(R.id.button1);
		playButton = (ImageView) view.findViewById(R.id.button2);
		ImageView nextButton = (ImageView) view.findViewById(R.id.button3);

		progressView = (ProgressView) view.findViewById(R.id.progress);

		int accentColor = AppUtils.getThemeAttrData(getActivity(), R.attr.colorAccent);
		int buttonColor = AppUtils.getThemeAttrData(getActivity(), R.attr.buttonNormalTint);

		VectorDrawableCompat nextDrawable = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ve_next, getActivity().getTheme());
		nextButton.setImageDrawable(new TintedStateDrawable(nextDrawable, buttonColor, accentColor));
		nextButton.setContentDescription(getText(R.string.next));
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QueueController controller = getPlaybackController();
				if (controller != null) {
					controller.next();
					AppRater.showRatePromptIfNeeded(getActivity());
				}
			}
		});

		VectorDrawableCompat prevDrawable = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ve_back, getActivity().getTheme());
		prevButton.setImageDrawable(new TintedStateDrawable(prevDrawable, buttonColor, accentColor));
		prevButton.setContentDescription(getText(R.string.previous));
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QueueController controller = getPlaybackController();
				if (controller != null) {
					controller.previous();
					AppRater.showRatePromptIfNeeded(getActivity());
				}
			}
		});

		// The play button's drawable, switched by onPlaylistLoaded as playback state changes.
		playPauseDrawable = new AnimatedMenuDrawable(buttonColor, accentColor);

		playButton.setImageDrawable(playPauseDrawable);
		playButton.setContentDescription(getText(R.string.play));
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QueueController controller = getPlaybackController();
				if (controller != null) {
					PlaybackState state = controller.getState();

					// Buffering counts as playing, so a tap while buffering pauses.
					if (PlaybackState.isPlayingOrBuffering(state)) {
						controller.pause();
					}
					else {
						controller.play();
						AppRater.showRatePromptIfNeeded(getActivity());
					}
				}
			}
		});

		// Placeholder artwork shown until a song's own artwork loads.
		albumArtView.setImageResource(R.drawable.img_album);
		albumArtView.setBackgroundColor(AppUtils.getThemeAttrData(getActivity(), R.attr.imageBackground));

		return view;
	}

	@Override
	public void onSongsLoaded(SongChangedEvent event) {
		song = event.song;
		if (song != null && isAdded()) {
			titleView.setText(song.title);
			// The "<unknown>" marker is replaced with the localized unknown-artist text.
			String artist = "<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist;
			artistView.setText(artist);
			// Duration is in milliseconds and the bar counts seconds, e.g. 245500 ms gives a max
			// of 245, matching progress set in onPlaylistLoaded.
			progressView.setMax((int) (song.duration / 1000));

			album = event.album;
			// The callback carries this song's id so a late failure cannot reset the artwork of a
			// newer song.
			artworkLoader.loadSong(song, album, new AlbumArtCallback(song.id, albumArtView), albumArtView, null, true);

			showFragment();

			// A check still running for the previous song is cancelled so its result cannot hide
			// the bar for this one.
			if (stateTask != null && stateTask.getStatus() != AsyncTask.Status.FINISHED) {
				stateTask.cancel(true);
			}

			stateTask = new AsyncTask<Void, Void, Boolean>() {
				protected Boolean checkSongExists(Void... params) {
					// Reads the song field when it runs, which may already hold a newer song.
					if (song == null) {
						return false;
					}

					// Songs outside the media library are not checked and count as existing.
					if (!song.inLibrary) {
						return true;
					}

					// With no activity the song is assumed to exist, so the bar stays shown.
					return getActivity() == null ? true : MediaLibrary.songExists(getActivity().getContentResolver(), song.id);
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					return checkSongExists(params);
				}

				@Override
				protected void onPostExecute(Boolean exists) {
					onExistsChecked(exists);
				}

				protected void onExistsChecked(Boolean exists) {
					// Only an explicit false hides the bar; true or null leaves it shown.
					if (Boolean.FALSE.equals(exists)) {
						hideFragment();
					}
				}
			};
			stateTask.executeOnExecutor(ThreadPools.serialExecutor);
		}
	}

	@Override
	public void onPlaylistLoaded(PlayStateEvent event) {
		if (isAdded()) {
			final boolean playing = PlaybackState.isPlayingOrBuffering(event.state);
			// The first event passes false because stateReceived is set only after this call.
			playPauseDrawable.transitionTo(stateReceived, new AnimatedMenuDrawable.ShouldAnimate() {
				@Override
				public boolean shouldAnimate() {
					return playing == playPauseDrawable.isExpanded();
				}
			});
			stateReceived = true;
			playButton.setContentDescription(playing ? getString(R.string.pause) : getText(R.string.play));

			long position = event.position;

			// A position of -1 leaves the bar as it is; otherwise milliseconds become seconds,
			// e.g. 61000 gives 61.
			if (position != -1) {
				int seconds = (int) (position / 1000);
				progressView.setProgress(seconds);
			}

			// A stopped state hides the bar until the next song change shows it again.
			if (event.state == PlaybackState.STATE_STOPPED) {
				hideFragment();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.stateReceived = false;
		this.artworkLoader = new ArtworkLoader(getActivity());

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.showArtwork = pref.getBoolean("showArtwork", true);
		this.downloadArtwork = pref.getBoolean("downloadArtwork", true);

		// 30 dp converted to pixels, e.g. density 1.5 gives 45.
		swipeThreshold = Math.round(30.0f * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean newShowArtwork = pref.getBoolean("showArtwork", true);
		boolean newDownloadArtwork = pref.getBoolean("downloadArtwork", true);

		// A change to either preference reloads the current artwork with the placeholder resource
		// and no failure callback.
		if (newShowArtwork != showArtwork || newDownloadArtwork != downloadArtwork) {
			if (albumArtView != null && song != null) {
				artworkLoader.loadSong(song, album, null, albumArtView, R.drawable.img_album, true);
			}
			showArtwork = newShowArtwork;
			downloadArtwork = newDownloadArtwork;
		}
	}

	class AlbumArtCallback extends ArtworkLoader.Callback {
		/**
		 * Weak, so a pending load does not keep the view alive after the fragment lets it go.
		 */
		private final WeakReference<ImageView> albumArtView;
		private final long songId;

		public AlbumArtCallback(long songId, ImageView albumArtView) {
			this.songId = songId;
			this.albumArtView = new WeakReference<>(albumArtView);
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap) {
		}

		@Override
		public void onLoadFailed() {
			// Resets artwork only when the failed load belongs to the song still shown.
			if (song != null && song.id == songId) {
				ImageView imageView = albumArtView.get();
				if (imageView != null) {
					imageView.setImageResource(R.drawable.img_album);
				}
			}
		}

	}

}
