/*
 * Shows a list of songs in a RecyclerView and lets the activity's shared floating button shuffle
 * and play the whole list. The list is loaded on the main thread on the first allowed onResume,
 * and otherwise through a prioritized background task run on a serial executor. Playback callbacks
 * record the playing song id and state, and the inner adapter reads those fields to mark the
 * current row. Subclasses supply loadSongs and may override the hooks for menu items, the empty
 * message and the loaded list. The adapter is created only after onCreateView has set
 * recyclerView.
 */
package com.draravel.play.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.draravel.play.MusicActivity;
import com.draravel.play.model.Song;
import com.draravel.play.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.support.v4.app.Fragment;
import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.AppUtils;
import unnamed.Callback;
import android.support.graphics.drawable.VectorDrawableCompat;
import unnamed.MediaComparators;
import unnamed.PlayQueueUtils;
import unnamed.PlayStateEvent;
import unnamed.PlaybackState;
import unnamed.PriorityTask;
import unnamed.QueueController;
import unnamed.R;
import unnamed.SongChangedEvent;
import unnamed.SongListAdapter;
import unnamed.SourceListener;
import unnamed.ThreadPools;

public abstract class AbsSongFragment extends Fragment implements Callback, SourceListener {

	/**
	 * Stays null until the first load succeeds; most methods treat null as "nothing loaded yet".
	 */
	private SongListAdapter adapter;
	private PlaybackState playState = PlaybackState.STATE_NONE;
	/**
	 * -1 means no playing song is known yet.
	 */
	private long playingSongId = -1;

	private FloatingActionButton fab;
	private AsyncTask<Void, Void, List<Song>> loadTask;
	private TextView emptyView;

	private RecyclerView recyclerView;

	private boolean fabShown = false;
	private boolean userVisible = false;
	/**
	 * Sums only the scroll that would flip the button's state, and goes back to 0 each time the
	 * button is shown or hidden.
	 */
	private int scrollOffset = 0;

	private void updatePlaybackState(long songId, PlaybackState state) {
		// Rebinds the rows only when the song or the state has changed, as judged by matchesState.
		if (songId != this.playingSongId || !PlaybackState.matchesState(this.playState, state)) {
			this.playingSongId = songId;
			this.playState = state;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void showFab() {
		fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
		scrollOffset = 0;
		fabShown = true;
	}

	private void hideFab() {
		int margin = getResources().getDimensionPixelOffset(R.dimen.fab_margin);
		int height = fab.getHeight();
		// Moves the button off the bottom edge by its height plus the margin plus one pixel; for
		// example a height of 56 and a margin of 16 give a translation of 73.
		int fabBottomMargin = height + margin;

		fab.animate().translationY(fabBottomMargin + 1).setInterpolator(new AccelerateInterpolator(2)).start();

		scrollOffset = 0;
		fabShown = false;
	}

	private void updateEmptyView() {
		// Shown only when a list exists and is empty, so nothing shows while the first load is
		// still running.
		emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
	}

	protected int getEmptyMessageId() {
		return R.string.no_songs;
	}

	protected void onSongMenuItem(MenuItem item, Song song) {

	}

	protected final void removeSong(Song song) {
		if (adapter != null) {
			// indexOf relies on Song equality; a song that is not in the list is ignored.
			int index = adapter.getItems().indexOf(song);
			if (index != -1) {
				adapter.getItems().remove(index);
				// Notifies only after removing the item, so the reported position matches the
				// list.
				adapter.notifyItemRemoved(index);
				updateEmptyView();
			}
		}
	}

	protected void onSongListLoaded(final List<Song> songs) {

	}

	protected abstract List<Song> loadSongs();

	protected boolean isFastScrollEnabled() {
		return true;
	}

	protected boolean isHeaderEnabled() {
		return false;
	}

	public void showFabImmediately() {
		fab.setTranslationY(0);
		fabShown = true;
		scrollOffset = 0;
		// Resets the position but makes the button visible only when there are rows to shuffle.
		if (adapter != null && adapter.getItemCount() > 0) {
			fab.show();
		}
	}

	public void hideFabImmediately() {
		fab.hide();
	}

	private void setupFab() {
		if (fab != null) {
			// The button belongs to the activity, so whichever fragment set the listener last owns
			// it; setUserVisibleHint calls this again so the visible page takes it over.
			fab.setImageDrawable(VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ve_shuffle, getActivity().getTheme()));
			fab.setContentDescription(getString(R.string.shuffle));
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof MusicActivity) {
						QueueController player = ((MusicActivity) getActivity()).getPlayer();
						if (player == null || adapter == null) {
							return;
						}

						// Store current play queue
						ArrayList<Song> prevQueue = new ArrayList<Song>(adapter.getItems());
						// The queue ids are taken from the unshuffled order, and only the copy is
						// shuffled, so the adapter's own list keeps its order.
						player.setQueueIds(PlayQueueUtils.toIds(prevQueue));

						// It's ok to shuffle
						Collections.shuffle(prevQueue);
						player.setQueueFrom(prevQueue, 0, true);

						AppRater.showRatePromptIfNeeded(getActivity());
					}
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recycler_song, container, false);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));

		emptyView = (TextView) rootView.findViewById(R.id.empty_view);
		emptyView.setText(getEmptyMessageId());
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
			updateEmptyView();
		}

		FastScroller scroller = (FastScroller) rootView.findViewById(R.id.fast_scroller);
		scroller.setRecyclerView(recyclerView);

		fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		setupFab();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				// For example, while the button is shown, scrolls of dy 10, 10 and 10 give an
				// offset of 30, which is over 25, so the button hides and the offset resets.
				// Upward scrolls are not counted while it is shown.
				if (fabShown && dy > 0 || !fabShown && dy < 0) {
					scrollOffset += dy;
				}

				if (fabShown && scrollOffset > 25) {
					hideFab();
				} else if (!fabShown && scrollOffset < -25) {
					// Only show fab when user scroll up
					showFab();
				}
			}

		});

		scroller.setOnFastScrollListener(new FastScroller.OnFastScrollListener() {
			@Override
			public void onFastScrollStart() {
				hideFab();
			}

			@Override
			public void onFastScrollStop() {
				showFab();
			}
		});

		return rootView;
	}

	@Override
	public void onSongsLoaded(SongChangedEvent event) {
		// Takes the new song id and keeps the current state; onPlaylistLoaded does the reverse.
		updatePlaybackState(event.song.id, playState);
	}

	@Override
	public void onPlaylistLoaded(PlayStateEvent event) {
		updatePlaybackState(playingSongId, event.state);
	}

	@Override
	public void onFinished() {
		// Cancels an unfinished earlier load before queueing a new one.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		// Passes priority 10 when no list exists yet and 11 for a reload.
		loadTask = new PriorityTask<Void, Void, List<Song>>(adapter == null ? 10 : 11) {

			@Override
			protected List<Song> runInBackground(Void... params) {
				if(getActivity() == null){
					// A null result is skipped in onPostExecute.
					return null;
				}

				return loadSongs();
			}

			@Override
			protected void onPostExecute(List<Song> songs) {
				// To avoid loading twice, a list equal to the one already shown is left alone
				if (songs != null && adapter != null && MediaComparators.songsEqual(songs, adapter.getItems())) {
					return;
				}
				// The result is dropped unless the activity is alive and the fragment is resumed.
				if (songs != null && getActivity() != null && !getActivity().isFinishing() && isResumed()) {
					try {
						if (adapter == null) {
							// If the view is not created yet, the adapter stays null, so a later
							// onResume loads the list again.
							if (recyclerView != null) {
								onSongListLoaded(songs);

								adapter = new SongAdapter(getActivity(), songs);
								recyclerView.setAdapter(adapter);
								updateEmptyView();
							}
						} else {
							adapter.setItems(songs);
							adapter.notifyDataSetChanged();
							updateEmptyView();
						}

						// Only the page the user sees touches the shared button.
						if (userVisible) {
							if (adapter == null || adapter.getItemCount() == 0) {
								hideFabImmediately();
							} else if (fab.getVisibility() != View.VISIBLE) {
								showFabImmediately();
							}
						}
					} catch (Throwable e) {
						AppLog.logException(e);
					}
				}
			}
		};

		loadTask.executeOnExecutor(ThreadPools.serialExecutor);

		if (AppLog.debugEnabled) {
			AppLog.logInfo("Async loading fragment: " + this.getClass().getSimpleName());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;

		// Reloads only a list that already exists; the first load is left to onResume.
		if (isVisibleToUser) {
			if (adapter != null) {
				onFinished();
			}

			setupFab();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Nothing loads before onCreateView has run.
		if (recyclerView != null) {
			if (adapter == null) {
				if (AppUtils.isActivityAllowed(this)) {
					if (AppLog.debugEnabled) {
						AppLog.logInfo("Sync loading fragment: " + this.getClass().getSimpleName());
					}
					// The first load runs on the main thread when the activity allows it; every
					// later resume reloads in the background.
					List<Song> songs = loadSongs();
					onSongListLoaded(songs);

					adapter = new SongAdapter(getActivity(), songs);
					recyclerView.setAdapter(adapter);
					updateEmptyView();

				} else {
					onFinished();
				}
			}
			else {
				if (AppUtils.isActivityAllowed(this)) {
					onFinished();
				}
			}
		}

	}

	protected void onPrepareMenu(Menu menu) {

	}

	class SongAdapter extends SongListAdapter implements FastScroller.BubbleTextProvider {
		public SongAdapter(Context context, List<Song> songs) {
			super(context, songs);
		}

		@Override
		public void onPrepareMenu(Menu menu) {
			AbsSongFragment.this.onPrepareMenu(menu);
		}

		@Override
		public boolean canPlayNext() {
			return isHeaderEnabled();
		}

		@Override
		public boolean canDelete() {
			return isFastScrollEnabled();
		}

		@Override
		public void onMenuItemClick(MenuItem item, Song song) {
			AbsSongFragment.this.onSongMenuItem(item, song);
		}

		@Override
		public String getBubbleText(int pos) {
			String bubbleText = null;
			// Uses the first character of the title, so "Yesterday" gives "Y"; a missing or empty
			// title gives null.
			Song song = (Song) getItem(pos);
			if (song != null && !TextUtils.isEmpty(song.title)) {
				bubbleText = Character.toString(song.title.charAt(0));
			}
			return bubbleText;
		}

		@Override
		public boolean isSelected(Song song) {
			// A paused song stays selected; only the stopped state clears the mark.
			return playingSongId == song.id && playState != PlaybackState.STATE_STOPPED;
		}

		@Override
		public void onSongRemoved(Song song) {
			removeSong(song);
		}

		@Override
		public boolean isPlaying() {
			return PlaybackState.isPlayingOrBuffering(playState);
		}
	}

}
