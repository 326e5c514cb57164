/*
 * Shows the songs of one playlist, received as the playlist intent extra, in a RecyclerView
 * wrapped by a drag-and-drop manager. Row 0 is the header, and songs follow at rows 1 to n; with
 * no songs, a single empty-message row takes row 1, so each song's adapter position is its list
 * index plus one. onFinished reloads the songs on a serial executor and swaps the list in only
 * when it changed. Dragging a row's handle reorders both the in-memory list and the stored
 * playlist, and the row menu removes a song from both.
 */
package com.draravel.play;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.MediaComparators;
import unnamed.MediaLibrary;
import unnamed.PlayQueueUtils;
import unnamed.PlaybackState;
import unnamed.QueueController;
import unnamed.SongItemBinder;
import unnamed.SongStrings;
import unnamed.SongViewHolder2;
import unnamed.ThemeHelper;
import unnamed.ThreadPools;

public class PlaylistActivity extends DetailActivity {

	private Playlist playlist;
	/**
	 * Current playlist contents in display order, shared by the adapter, the row binder and
	 * shuffle. It starts as an empty immutable list until the first load replaces it.
	 */
	private List<Song> songs;

	private PlaylistAdapter adapter;

	/**
	 * The pending or last load, kept so a new onFinished can cancel an unfinished one.
	 */
	private AsyncTask<Void, Void, List<Song>> loadTask;

	/**
	 * False until the first load result arrives; it gates the empty message, the FAB and
	 * closeDrawerIfOpen.
	 */
	private boolean songsLoaded;

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		playlist = getIntent().getParcelableExtra("playlist");

		dragHelper = new RecyclerViewDragDropManager();

		dragHandle = AppUtils.tintDrawable(this, R.drawable.ve_drag, AppUtils.getThemeAttrData(this,
				android.R.attr.textColorSecondary));

		// Without a playlist there is nothing to show, so the activity closes and no adapter is
		// attached.
		if (playlist == null) {
			finish();
		} else {
			songs = Collections.emptyList();
			inflateHeader(recyclerView);
			adapter = new PlaylistAdapter();
			// The RecyclerView holds the wrapper built by the drag manager, not PlaylistAdapter
			// itself, and onDestroy releases that wrapper.
			wrappedAdapter = dragHelper.createWrappedAdapter(adapter);
			recyclerView.setAdapter(wrappedAdapter);
			dragHelper.attachRecyclerView(recyclerView);
		}
	}

	@Override
	public void onFinished() {
		// Cancels an unfinished earlier load, so an older query's result is not posted after this
		// one starts.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		loadTask = new AsyncTask<Void, Void, List<Song>>() {
			@Override
			protected List<Song> doInBackground(Void... params) {
				List<Song> tempList = MediaLibrary.querySongsByPlaylist(getContentResolver(), playlist);
				// Returns null to signal no change, which happens only when the fresh list is
				// non-empty and songsEqual matches the current one. An empty result is always
				// applied.
				return !tempList.isEmpty() && MediaComparators.songsEqual(tempList, songs) ? null : tempList;
			}

			@Override
			protected void onPostExecute(List<Song> tempList) {
				if (tempList != null) {
					songs = tempList;
					if (text2 != null) {
						text2.setText(SongStrings.songCountText(getResources(), songs.size()));
					}

					// The first result shows the FAB; later results only recompute its visibility
					// from the new count.
					if (!songsLoaded) {
						songsLoaded = true;
						showFab();
					} else {
						updateFabVisibility();
					}

					if (adapter != null) {
						// clearSelection also calls notifyDataSetChanged, which redraws every row
						// from the new list.
						adapter.clearSelection();
					}
				}
			}
		};

		loadTask.executeOnExecutor(ThreadPools.serialExecutor);

	}

	@Override
	protected boolean hasSongs() {
		return songs != null && songs.size() > 0;
	}

	@Override
	protected void shuffle() {
		// Works on a copy, so shuffling does not reorder the displayed list. The queue ids are set
		// in playlist order before the shuffled songs are queued from index 0.
		List<Song> list = new ArrayList<Song>(adapter.getSongs());
		QueueController controller = getPlayer();
		if (!list.isEmpty() && controller != null) {
			controller.setQueueIds(PlayQueueUtils.toIds(list));
			Collections.shuffle(list);
			controller.setQueueFrom(list, 0, true);

			AppRater.showRatePromptIfNeeded(this);
		}
	}

	@Override
	protected String getTitleText() {
		return playlist == null ? "" : playlist.name;
	}

	@Override
	protected boolean bindHeader() {
		Drawable drawable = AppUtils.tintDrawable(this, R.drawable.ve_playlist, AppUtils.getThemeAttrData(this,
				R.attr.lightTextSecondary));
		imageView.setImageDrawable(drawable);

		categoryTitle.setText(getString(R.string.tracks));
		text1.setText(getTitleText());
		// Starts from the playlist's stored count; onPostExecute replaces it with the loaded
		// count.
		text2.setText(SongStrings.songCountText(getResources(), playlist.songCount));
		text3.setText("");

		return false;
	}

	@Override
	protected int getHeaderLayoutRes() {
		return R.layout.content_header_mini;
	}

	/**
	 * Queue row that also stores the drag state flags the drag manager sets, which
	 * onBindViewHolder reads back.
	 */
	class SongViewHolder extends SongViewHolder2 implements DraggableItemViewHolder {

		private View contentView;
		private ImageView anchorView;

		private int dragStateFlags;

		public SongViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		protected void bindViews(View itemView) {
			super.bindViews(itemView);

			contentView = itemView.findViewById(R.id.content);
			anchorView = (ImageView) itemView.findViewById(R.id.anchor);
			anchorView.setImageDrawable(dragHandle);
		}

		@Override
		public void setDragStateFlags(int flags) {
			this.dragStateFlags = flags;
		}

		@Override
		public int getDragStateFlags() {
			return dragStateFlags;
		}

	}

	class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DraggableItemAdapter {

		private Song lastSong;
		/**
		 * Row binder whose callbacks read the activity's songs and playlist fields, so it always
		 * sees the current list.
		 */
		private final SongItemBinder songMenuHelper = new SongItemBinder(PlaylistActivity.this) {

			@Override
			protected List<Song> getSongs() {
				return songs;
			}

			@Override
			protected void onPrepareMenu(Menu menu) {
				menu.add(0, R.id.menu_remove_playlist, 0, R.string.remove_from_playlist);
			}

			@Override
			protected void onMenuItemClick(MenuItem item, Song song) {
				if (item.getItemId() == R.id.menu_remove_playlist) {
					onSongRemoved(song);
				}
			}

			@Override
			protected boolean isSelected(Song song) {
				// Highlights only one row per playing track. lastSong remembers the first Song
				// object matched since the last clearSelection, and any other object with the same
				// id returns false. Example: rows A and B both have id 5 while 5 plays; A binds
				// first and is selected, then B sees lastSong A and is not.
				boolean isSelected = true;
				if (playingId == song.id && playState != PlaybackState.STATE_STOPPED) {
					if (lastSong == null) {
						lastSong = song;
					} else if (lastSong != song) {
						if (lastSong.id == song.id) {
							isSelected = false;
						} else {
							lastSong = song;
						}
					}
				} else {
					isSelected = false;
				}

				return isSelected;
			}

			@Override
			protected void onSongRemoved(Song song) {
				// The stored playlist is changed first; the local list only shrinks if the song is
				// still in it.
				MediaLibrary.removeSongFromPlaylist(getContentResolver(), song, playlist.id);
				int index = songs.indexOf(song);
				if (index != -1) {
					songs.remove(index);
					text2.setText(SongStrings.songCountText(getResources(), songs.size()));
					// The adapter row is index + 1 because of the header. Removing the last song
					// needs a full refresh instead, since the count stays 2 while row 1 turns into
					// the empty message.
					if (songs.size() > 0) {
						PlaylistAdapter.this.notifyItemRemoved(index + 1);
					} else {
						PlaylistAdapter.this.clearSelection();
					}

					updateFabVisibility();
				}
			}

			@Override
			protected boolean isPlaying() {
				return PlaybackState.isPlayingOrBuffering(playState);
			}

		};
		private int highlightColor;

		public PlaylistAdapter() {
			// Translucent black on light themes and translucent white on dark ones, used behind a
			// row being dragged.
			highlightColor = ThemeHelper.isLightTheme(PlaylistActivity.this) ? Color.parseColor("#24000000") : Color.parseColor("#24FFFFFF");
			// Stable ids come from getItemId, where the header and empty rows report -1.
			setHasStableIds(true);
		}

		private void bindSong(SongViewHolder holder, Song song) {
			songMenuHelper.bindSong(holder, song);
		}

		@Override
		public int getItemCount() {
			// Counts the header plus the songs, or the header plus the empty-message row when
			// there are none. For example, 0 songs give 2 and 5 songs give 6.
			return songs.size() == 0 ? 2 : songs.size() + 1;
		}

		@Override
		public long getItemId(int position) {
			if (position < 1) {
				return -1;
			}
			position--;

			if (position < 0 || position >= songs.size()) {
				return -1;
			}

			Song song = songs.get(position);
			return song == null ? -1 : song.id;
		}

		public ItemDraggableRange getDraggableRange(SongViewHolder itemView, int position) {
			// Rows 1 through the last can be dragged, which keeps the header at row 0 fixed; with
			// no songs there is no range.
			return songs.size() > 0 ? new ItemDraggableRange(1, getItemCount() - 1) : null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof SongViewHolder) {
				SongViewHolder viewHolder = (SongViewHolder) holder;
				Song song = getSongAt(position);
				bindSong(viewHolder, song);

				int p = viewHolder.getDragStateFlags();
				// the drag state is being updated
				if ((p & 0x80000000) != 0) {
					int dragStateFlags = p;

					// Color 0 clears the highlight once the row is no longer being dragged,
					// including on recycled holders.
					int color = 0;
					// the item is being dragged
					if ((dragStateFlags & 2) != 0) {
						color = highlightColor;
					}
					viewHolder.contentView.setBackgroundColor(color);
				}
			} else if (holder instanceof unnamed.SongViewHolder) {
				unnamed.SongViewHolder viewHolder = (unnamed.SongViewHolder) holder;
				// The empty-message row stays invisible until the first load ends, so it does not
				// flash before the songs arrive.
				if (viewHolder.position == 3) {
					viewHolder.itemView.setVisibility(songsLoaded ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}

		@Override
		public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
			return canStartDrag((SongViewHolder) holder, position, x, y);
		}

		public boolean canStartDrag(SongViewHolder holder, int position, int x, int y) {
			boolean result = false;

			// A drag can start only on a song row, and only when the touch falls inside the drag
			// handle's bounds.
			if (position >= 1 && songs.size() != 0) {
				View anchorView = holder.anchorView;
				int left = (int) anchorView.getX();
				int top = (int) anchorView.getY();
				int right = (int) anchorView.getX() + anchorView.getWidth();
				int bottom = (int) anchorView.getY() + anchorView.getHeight();

				result = new Rect(left, top, right, bottom).contains(x, y);
			}
			return result;
		}

		@Override
		public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder itemView, int position) {
			return getDraggableRange((SongViewHolder) itemView, position);
		}

		@Override
		public void onMoveItem(int fromPosition, int toPosition) {
			// Adapter positions become list indexes by removing the header offset, and moves that
			// touch the header or go past the list are ignored. Example: dragging row 3 to row 1
			// moves list index 2 to 0, the store gets 2 and 0, and notifyItemMoved gets 3 and 1
			// again.
			fromPosition--;
			toPosition--;

			if (fromPosition < 0 || toPosition < 0) {
				return;
			}

			if (fromPosition >= songs.size() || toPosition >= songs.size()) {
				return;
			}

			songs.add(toPosition, songs.remove(fromPosition));

			// The stored order is updated with list indexes after the in-memory move, so both
			// orders match.
			MediaLibrary.moveSongInPlaylist(getContentResolver(), playlist.id, fromPosition, toPosition);

			fromPosition++;
			toPosition++;
			notifyItemMoved(fromPosition, toPosition);
		}

		@Override
		public boolean onCheckCanDrop(int fromPosition, int toPosition) {
			return true;
		}

		@Override
		public void onItemDragStarted(int position) {
		}

		@Override
		public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
		}

		/**
		 * Forgets the remembered highlighted song and redraws every row, so isSelected picks a row
		 * afresh.
		 */
		public void clearSelection() {
			lastSong = null;
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder result = null;

			switch (viewType) {
			case 1: {
				// The header row wraps the existing contentView rather than inflating a layout.
				result = new unnamed.SongViewHolder(contentView, 1);
				break;
			}
			case 2: {
				View view = inflater.inflate(R.layout.queue_item, parent, false);
				result = new SongViewHolder(view);
				break;
			}
			case 3: {
				TextView view = (TextView) inflater.inflate(R.layout.empty_view, parent, false);
				view.setText(R.string.no_songs_playlist);
				result = new unnamed.SongViewHolder(view, 3);
				break;
			}

			}
			return result;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the header at row 0, type 3 is the empty message at row 1 when there are
			// no songs, and type 2 is every song row.
			if (position == 0) {
				return 1;
			}
			if (position == 1 && songs.size() == 0) {
				return 3;
			}
			return 2;
		}

		public List<Song> getSongs() {
			return songs;
		}

		Song getSongAt(int position) {
			Song result = null;
			// Shifts past the header, and returns null for the header and any position outside the
			// list.
			position--;
			if (songs != null && position < songs.size() && position >= 0) {
				result = songs.get(position);
			}
			return result;
		}
	}

	private RecyclerViewDragDropManager dragHelper;
	private RecyclerView.Adapter wrappedAdapter;
	private Drawable dragHandle;

	@Override
	protected void onDestroy() {
		// Releases the drag manager first and logs any failure so the rest of teardown still runs.
		// It then detaches the adapter before releasing the wrapper chain.
		try {
			if (dragHelper != null) {
				dragHelper.release();
				dragHelper = null;
			}
		} catch (Throwable t) {
			AppLog.logException(t);
		}

		if (recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}

		if (wrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(wrappedAdapter);
			wrappedAdapter = null;
		}
		adapter = null;

		super.onDestroy();
	}

	/**
	 * Stops any drag operation in progress before the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		// wrappedAdapter is only set when a playlist was found, so a screen that finished early
		// skips this.
		if (dragHelper != null && wrappedAdapter != null) {
			try {
				dragHelper.cancelDrag();
			} catch (Throwable t) {
				AppLog.logException(t);
			}
		}

		super.onPause();
	}

	@Override
	protected String getTransitionName() {
		return "shared_playlist_image_" + playlist.id;
	}

	@Override
	protected void closeDrawerIfOpen() {
		// Acts only after the first load; it clears the remembered highlight and redraws the rows.
		if (adapter != null && songsLoaded) {
			adapter.clearSelection();
		}
	}
}
