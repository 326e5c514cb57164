/*
 * Shows the player's queue as a list that can be reordered by dragging. When the service connects,
 * the queue is copied into QueueAdapter, which is wrapped by RecyclerViewDragDropManager and shown in the
 * RecyclerView. playingIndex and playState decide which row is drawn as selected and whether it
 * looks as if it is playing. They are updated from service events and from adapter actions, and
 * the dragging flag holds back full refreshes while a removal is in progress. Moves are written
 * back to the QueueController as the whole reordered list plus the new playing index.
 */
package com.draravel.play;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.model.Song;
import com.draravel.play.view.FastScroller;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.MediaLibrary;
import unnamed.NamePlaylistDialog;
import unnamed.PlayStateEvent;
import unnamed.PlaybackState;
import unnamed.QueueController;
import unnamed.RecyclerAdapterBase;
import unnamed.SongChangedEvent;
import unnamed.SongItemBinder;
import unnamed.SongStrings;
import unnamed.SongViewHolder2;
import unnamed.ThemeHelper;
import unnamed.ViewHolderBase;

public class QueueActivity extends MusicActivity {
	private RecyclerViewDragDropManager reorderHelper;
	private RecyclerView recyclerView;
	private QueueAdapter adapter;
	/**
	 * The wrapper returned by reorderHelper is the adapter set on the RecyclerView, so refreshes
	 * go through it rather than through adapter directly.
	 */
	private RecyclerView.Adapter wrappedAdapter;
	private TextView emptyView;
	/**
	 * Created in setupContent and given to every view holder's anchor, so it must exist before any
	 * rows are bound.
	 */
	private Drawable anchorDrawable;

	private PlaybackState playState = PlaybackState.STATE_NONE;
	/**
	 * -1 means no playing row; it is compared against list indexes in isSelected and moveItem.
	 */
	private int playingIndex = -1;
	/**
	 * Set true by onDeleteStarted and cleared by onSongRemoved. While true, updatePlayState does
	 * not refresh the list.
	 */
	private boolean dragging = false;

	/**
	 * Stores the new index and state whenever either differs, but refreshes only when a wrapper
	 * exists and no removal is in progress. A change that arrives while dragging is saved but not
	 * redrawn until a later change or another refresh.
	 */
	private void updatePlayState(int play, PlaybackState state) {
		if (play != playingIndex || !PlaybackState.matchesState(playState, state)) {

			playingIndex = play;
			playState = state;

			if (wrappedAdapter != null && !dragging) {
				wrappedAdapter.notifyDataSetChanged();
			}
		}
	}

	private void closeDrawerIfOpen() {
		// The empty message is shown when there is no adapter or it has no items, and hidden
		// (INVISIBLE) otherwise.
		emptyView.setVisibility(adapter != null && adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);

		QueueController player = getPlayer();
		if (player != null) {
			// The adapter works on its own list, so removals and moves change this copy, not the
			// list returned by getQueue.
			List<Song> items = new ArrayList<>(player.getQueue());
			playingIndex = player.getQueueIndex();

			if (adapter == null) {
				adapter = new QueueAdapter(items);
			} else {
				adapter.setItems(items);
			}

			// Wrapping and attaching happen only on the first connection. Later connections only
			// refresh the existing wrapper. reorderHelper is created in setupContent, which must
			// have run first.
			if (wrappedAdapter == null) {
				wrappedAdapter = reorderHelper.createWrappedAdapter(adapter);
				recyclerView.setAdapter(wrappedAdapter);
				reorderHelper.attachRecyclerView(recyclerView);
			} else {
				wrappedAdapter.notifyDataSetChanged();
			}

			// Index 0 and out-of-range indexes are skipped. For example, a playing index of 5 in a
			// 10-song queue passes 4.
			if (playingIndex > 0 && playingIndex < items.size()) {
				recyclerView.scrollToPosition(playingIndex - 1);
			}

			closeDrawerIfOpen();
		}
	}

	@Override
	public void onSongsLoaded(SongChangedEvent event) {
		super.onSongsLoaded(event);

		// Only the queue index is re-read from the player. The stored play state is passed back
		// unchanged.
		int play = playingIndex;
		QueueController player = getPlayer();
		if (player != null) {
			play = player.getQueueIndex();
		}

		updatePlayState(play, playState);
	}

	@Override
	public void onPlaylistLoaded(PlayStateEvent event) {
		super.onPlaylistLoaded(event);
		// Keeps the current index and takes event.state as the new state.
		updatePlayState(playingIndex, event.state);
	}

	@Override
	protected void onDestroy() {
		// Errors while releasing the helper are logged, so the rest of the teardown still runs.
		try {
			if (reorderHelper != null) {
				reorderHelper.release();
				reorderHelper = null;
			}
		} catch (Throwable error) {
			AppLog.logException(error);
		}

		// The adapter is detached from the view before the wrapper is released.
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

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.recycler_page);

		setTitle(R.string.playing_queue);

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(this));

		reorderHelper = new RecyclerViewDragDropManager();

		emptyView = (TextView) findViewById(R.id.empty_view);
		emptyView.setText(R.string.no_songs_queue);

		// set up fast scroller
		FastScroller fastScroller = (FastScroller) findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);

		// The drag handle is tinted with the theme's secondary text color.
		anchorDrawable = AppUtils.tintDrawable(this, R.drawable.ve_drag, AppUtils.getThemeAttrData(this, android.R.attr.textColorSecondary));
	}

	@Override
	protected int getCurrentNavigationId() {
		return R.id.queue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both entries go to the overflow menu and never show as action buttons.
		menu.add(0, R.id.menu_clear_queue, 0, R.string.clear_queue).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, R.id.menu_save_as_playlist, 0, R.string.save_as_playlist).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}

			case R.id.menu_save_as_playlist: {
				if (adapter != null && adapter.getItemCount() > 0) {
					NamePlaylistDialog dialog = new NamePlaylistDialog(this, R.string.new_playlist, getString(R.string.playlist_message), "");
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The adapter is checked again on click because it may have been
							// cleared or emptied while the dialog was open.
							if (adapter != null && adapter.getItemCount() > 0) {
								// A snapshot is taken, so the playlist gets the songs as they are
								// at the moment of the click.
								List<Song> songs = new ArrayList<>(adapter.getItems());
								String name = ((NamePlaylistDialog) dialog).getText();
								long playlistId = MediaLibrary.createPlaylist(getContentResolver(), name);
								// -1 is treated as failure to create the playlist. A created
								// playlist that receives no songs gets a separate failure message.
								if (playlistId != -1) {
									int added = MediaLibrary.insertSongsToPlaylist(getContentResolver(), songs, playlistId);
									if (added > 0) {
										Toast.makeText(QueueActivity.this, SongStrings.addSongToPlaylistText(getResources(), added, name), Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(QueueActivity.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(QueueActivity.this, R.string.playlist_create_error, Toast.LENGTH_LONG).show();
								}
							}
						}

					});

					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
					dialog.show();
				}
				break;
			}

			case R.id.menu_clear_queue: {
				QueueController controller = getPlayer();
				if (controller != null) {
					controller.cycleRepeat();

					if (adapter != null) {
						adapter.setItems(new ArrayList<>(controller.getQueue()));
						playingIndex = controller.getQueueIndex();
						adapter.notifyDataSetChanged();
						closeDrawerIfOpen();
					}
				}
				break;
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		// Any drag in progress is cancelled before pausing, but only once the helper has been
		// wired to an adapter. Errors are logged and do not block super.onPause.
		if (reorderHelper != null && wrappedAdapter != null) {
			try {
				reorderHelper.cancelDrag();
			} catch (Throwable error) {
				AppLog.logException(error);
			}
		}
		super.onPause();
	}

	class QueueAdapter extends RecyclerAdapterBase implements DraggableItemAdapter, FastScroller.BubbleTextProvider {

		/**
		 * Rows with the highlight drag flag get a translucent overlay: black on light themes,
		 * white on dark ones.
		 */
		private int highlightColor = ThemeHelper.isLightTheme(QueueActivity.this) ? 0x24000000 : 0x24FFFFFF;

		private SongItemBinder songActionHelper = new SongItemBinder(QueueActivity.this) {

			@Override
			protected List<Song> getSongs() {
				// Returns the adapter's live list, not a copy, so removals here change what is
				// displayed.
				return QueueAdapter.this.getItems();
			}

			@Override
			protected void onPrepareMenu(Menu menu) {
				menu.add(0, R.id.menu_remove_queue, 0, R.string.remove_from_queue);
			}

			@Override
			protected void onMenuItemClick(MenuItem item, Song song) {
				switch (item.getItemId()) {
					case R.id.menu_remove_queue: {
						QueueController controller = getPlayer();
						if (controller != null && song != null) {
							List<Song> list = new ArrayList<>();
							list.add(song);
							controller.addToQueue(list);

							onSongRemoved(song);
						}
						break;
					}
				}
			}

			@Override
			protected boolean isSelected(Song song) {
				// Compares playingIndex with the song's first index in the list, so with duplicate
				// songs only the first copy can be selected. A stopped state selects nothing.
				return playingIndex == QueueAdapter.this.getItems().indexOf(song) && playState != PlaybackState.STATE_STOPPED;
			}

			@Override
			protected boolean isPlaying() {
				return PlaybackState.isPlayingOrBuffering(playState);
			}

			// These three return false, which turns off delete, add-to-queue and play-next for
			// rows in the queue.
			@Override
			protected boolean canDelete() {
				return false;
			}

			@Override
			protected boolean canAddToQueue() {
				return false;
			}

			@Override
			protected boolean canPlayNext() {
				return false;
			}

			@Override
			protected void onSongRemoved(Song song) {
				// Only when an equal song was actually removed are the index and state reloaded
				// from the controller and the list refreshed. dragging is cleared either way.
				if (QueueAdapter.this.getItems().remove(song)) {
					QueueController controller = getPlayer();
					if (controller != null) {
						playingIndex = controller.getQueueIndex();
						playState = controller.getState();
					}

					if (wrappedAdapter != null) {
						wrappedAdapter.notifyDataSetChanged();
					}

					closeDrawerIfOpen();
				}

				dragging = false;
			}

			@Override
			protected View.OnClickListener createClickListener(final Song song) {
				return new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The song is looked up in the controller's queue, not in the adapter's
						// list. A song not found gives -1 and no action.
						QueueController controller = getPlayer();
						if (controller != null) {
							List<Song> queue = controller.getQueue();
							int playing = controller.getQueueIndex();
							int current = queue.indexOf(song);
							// Tapping the playing song skips to the next one while playing or
							// buffering, and otherwise starts playback.
							if (current == playing) {
								if (PlaybackState.isPlayingOrBuffering(controller.getState())) {
									controller.next();
								} else {
									controller.play();
								}
							} else if (current >= 0 && current < queue.size()) {
								// Restarts the queue from the tapped index and passes on the
								// controller's active flag.
								controller.setQueueFrom(queue, current, controller.isActive());
							}
						}
					}

				};
			}

			@Override
			protected void onDeleteStarted() {
				super.onDeleteStarted();
				// Holds back updatePlayState refreshes until onSongRemoved clears the flag.
				dragging = true;
			}
		};

		public QueueAdapter(List<Song> items) {
			super(R.layout.queue_item, items);
			// Item ids come from Song.id, so duplicate songs in the queue share an id. A null item
			// gets -1.
			setHasStableIds(true);
		}

		@Override
		public long getItemId(int position) {
			Song song = (Song) getItem(position);
			return song != null ? song.id : -1;
		}

		@Override
		protected ViewHolderBase createHolder(View view) {
			return createHolder2(view);
		}

		protected QueueViewHolder createHolder2(View view) {
			return new QueueViewHolder(view);
		}

		@Override
		protected void bindItem(ViewHolderBase holder, Object item) {
			QueueViewHolder drag = (QueueViewHolder) holder;
			Song song = (Song) item;
			bindSongHolder(drag, song);
		}

		protected void bindSongHolder(QueueViewHolder holder, Song song) {
			songActionHelper.bindSong(holder, song);
			final int dragState = holder.getDragStateFlags();
			// The background is touched only when bit 31 of the drag state is set. It is then the
			// highlight when bit 1 (value 2) is set, and transparent (0) otherwise.
			if ((dragState & 0x80000000) != 0) {
				int bgcolor = 0;
				if ((dragState & 2) != 0) {
					bgcolor = highlightColor;
				}
				holder.contentView.setBackgroundColor(bgcolor);
			}
		}

		@Override
		public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int pos, int x, int y) {
			return hitTest((QueueViewHolder) holder, pos, x, y);
		}

		public boolean hitTest(QueueViewHolder holder, int pos, int x, int y) {
			View anchor = holder.anchorView;
			// Uses the anchor's position within its parent plus its size. Rect.contains excludes
			// the right and bottom edges, so an anchor at x=10 with width 40 matches x from 10 to
			// 49.
			Rect hit = new Rect((int) anchor.getX(), (int) anchor.getY(), (int) anchor.getX() + anchor.getWidth(), (int) anchor.getY() + anchor.getHeight());
			return hit.contains(x, y);
		}

		@Override
		public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int pos) {
			return dragTargetAt((QueueViewHolder) holder, pos);
		}

		public ItemDraggableRange dragTargetAt(QueueViewHolder holder, int pos) {
			// Returns null for every row.
			return null;
		}

		@Override
		public void onMoveItem(int fromPos, int toPos) {

			List<Song> items = getItems();
			if (items != null) {
				int count = items.size();

				// Moves with either position outside the list are ignored.
				if (fromPos >= 0 && toPos >= 0 && fromPos < count && toPos < count) {
					Song song = null;
					// The playing song is captured before the move so its new index can be found
					// afterward. An invalid playingIndex leaves it unchanged.
					if (playingIndex >= 0 && playingIndex < items.size()) {
						song = items.get(playingIndex);
					}

					// Remove-then-insert places the item at toPos in the shifted list. For
					// example, moving 0 to 2 in A,B,C gives B,C,A.
					items.add(toPos, items.remove(fromPos));
					notifyItemMoved(fromPos, toPos);

					// In that example, a playing A moves from index 0 to 2. indexOf finds the
					// first equal song, so duplicates map to their first copy.
					if (song != null) {
						playingIndex = items.indexOf(song);
					}

					QueueController controller = getPlayer();
					if (controller != null) {
						// The whole reordered list and the recomputed index are sent to the
						// controller after every move.
						controller.addToQueueAt(items, playingIndex, controller.isActive());
					}
				}
			}
		}

		@Override
		public boolean onCheckCanDrop(int fromPos, int toPos) {
			// Every drop position is accepted.
			return true;
		}

		@Override
		public void onItemDragStarted(int position) {
		}

		@Override
		public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
		}

		@Override
		public String getBubbleText(int position) {
			Song song = (Song) getItem(position);
			// The bubble shows the title's first character, or null when there is no title or it
			// is empty.
			return song != null && !TextUtils.isEmpty(song.title) ? Character.toString(song.title.charAt(0)) : null;
		}
	}

	class QueueViewHolder extends SongViewHolder2 implements DraggableItemViewHolder {
		/**
		 * Holds whatever flags the reorder helper last set. bindSongHolder reads them to choose
		 * the row background.
		 */
		private int stateFlags;
		private ImageView anchorView;
		private View contentView;

		public QueueViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bindViews(View itemView) {
			super.bindViews(itemView);

			contentView = itemView.findViewById(R.id.content);

			anchorView = (ImageView) itemView.findViewById(R.id.anchor);
			// Every holder's anchor shows the same drawable instance.
			anchorView.setImageDrawable(anchorDrawable);
		}

		@Override
		public void setDragStateFlags(int state) {
			this.stateFlags = state;
		}

		@Override
		public int getDragStateFlags() {
			return stateFlags;
		}

	}
}
