package com.draravel.play.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.AlbumActivity;
import com.draravel.play.ArtistActivity;
import com.draravel.play.TagAlbumActivity;
import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;
import com.draravel.play.view.FastScroller;

import java.lang.ref.WeakReference;
import java.util.List;

import android.support.v4.app.ActivityCompat;
import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.ArtworkLoader;
import unnamed.Callback;
import unnamed.CardPaletteColorizer;
import unnamed.DeleteConfirmDialog;
import unnamed.DeleteSongsTask;
import android.support.v4.content.ContextCompat;
import unnamed.EventTracker;
import unnamed.GridSpacingDecoration;
import unnamed.LinearSpacingDecoration;
import unnamed.MediaLibrary;
import unnamed.MediaLoaders;
import unnamed.PlayQueueUtils;
import android.support.v4.util.Pair;
import unnamed.PriorityTask;
import unnamed.RecyclerAdapterBase;
import unnamed.SongStrings;
import unnamed.ThreadPools;
import android.support.v4.app.ActivityOptionsCompat;
import unnamed.AddToPlaylistDialog;
import unnamed.MediaComparators;

/**
 * Shows the device's albums in a RecyclerView, as a grid when the "albumShow" preference is 0 and
 * as a list otherwise. The first load may run synchronously in onResume; later loads run through
 * the background task built in onFinished.
 */
public class AlbumFragment extends CardFragment implements Callback {

	/**
	 * Shown only when an adapter exists and holds zero albums.
	 */
	private TextView emptyView;
	/**
	 * Stays null until the first load. It is replaced by an adapter of the other type when the
	 * layout mode changes, and delete removes entries from its item list in place.
	 */
	private RecyclerAdapterBase<Album, ?> adapter;

	/**
	 * Created in onCreate so that it exists before onCreateView attaches the scroll listeners that
	 * pause and resume it.
	 */
	private ArtworkLoader artworkLoader;
	private RecyclerView recyclerView;

	/**
	 * Kept so that applyLayoutMode can remove the previous decoration first; without that, spacing
	 * would add up on every layout switch.
	 */
	private RecyclerView.ItemDecoration itemDecoration;

	/**
	 * Copies of the preference values, compared in checkPreferencesChanged to decide whether every
	 * row must be rebound.
	 */
	private boolean showArtwork = true;
	private boolean downloadArtwork = true;
	/**
	 * Set while the user drags the list. AlbumMenuListener checks it and ignores taps while it is
	 * true.
	 */
	private boolean scrolling = false;

	/* The task to load data. */
	private AsyncTask<Void, Void, List<Album>> loadTask;

	/**
	 * A null adapter also hides the view, so the empty message does not appear before the first
	 * load finishes. For example, an adapter holding 0 albums makes it VISIBLE.
	 */
	private void updateEmptyView() {
		emptyView.setVisibility(adapter == null || adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Rereads both artwork flags. All rows are rebound only if either flag differs from the cached
	 * copy, and the new values are then stored.
	 */
	private void checkPreferencesChanged() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		boolean showArtwork = preferences.getBoolean("showArtwork", true);
		boolean downloadArtwork = preferences.getBoolean("downloadArtwork", true);

		if (showArtwork != this.showArtwork || downloadArtwork != this.downloadArtwork) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			this.showArtwork = showArtwork;
			this.downloadArtwork = downloadArtwork;
		}
	}

	/**
	 * A style of 0 gives a grid whose column count comes from the current configuration, with
	 * card_padding as left padding and grid spacing. Any other value gives a linear list with no
	 * padding and list spacing. The adapter is left unchanged, so callers must set one that
	 * matches the style.
	 */
	private void applyLayoutMode(int layoutStyle) {
		if (itemDecoration != null) {
			recyclerView.removeItemDecoration(itemDecoration);
		}

		if (layoutStyle == 0) {
			recyclerView.setLayoutManager(AppUtils.createGridLayoutManager(getActivity(), AppUtils
					.getGridColumnCount(getResources().getConfiguration())));

			int padding = getResources().getDimensionPixelSize(R.dimen.card_padding);
			recyclerView.setPadding(padding, 0, 0, 0);

			itemDecoration = new GridSpacingDecoration(padding);
			recyclerView.addItemDecoration(itemDecoration);
		} else {
			recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));

			recyclerView.setPadding(0, 0, 0, 0);

			int padding = getResources().getDimensionPixelSize(R.dimen.list_padding);
			itemDecoration = new LinearSpacingDecoration(padding);
			recyclerView.addItemDecoration(itemDecoration);
		}
	}

	/**
	 * Builds the view hierarchy and reads the layout style from preferences. An adapter that
	 * outlived an earlier view is attached again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycler, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

		int layoutStyle = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("albumShow", 0);

		applyLayoutMode(layoutStyle);

		// Pause artwork loading while the user drags the list.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					scrolling = true;
					artworkLoader.pause();
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					scrolling = false;
					artworkLoader.resume();
				}
			}
		});

		emptyView = (TextView) view.findViewById(R.id.empty_view);
		emptyView.setText(R.string.no_albums);
		// The adapter can survive destruction of the view, so it is reattached and the empty view
		// is synced with its item count.
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
			updateEmptyView();
		}

		FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);
		// Artwork loading is also paused while the fast scroller handle is in use.
		fastScroller.setOnFastScrollListener(new FastScroller.OnFastScrollListener() {
			@Override
			public void onFastScrollStart() {
				artworkLoader.pause();
			}

			@Override
			public void onFastScrollStop() {
				artworkLoader.resume();
			}
		});

		return view;
	}

	/**
	 * Reads the artwork flags once, so later preference checks have a baseline to compare against.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		artworkLoader = new ArtworkLoader(getActivity());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		showArtwork = preferences.getBoolean("showArtwork", true);
		downloadArtwork = preferences.getBoolean("downloadArtwork", true);
	}

	/**
	 * Opens AlbumActivity for one album. The cover image is held only through a weak reference, so
	 * the listener does not keep the image view alive.
	 */
	class AlbumClickListener implements View.OnClickListener {
		private final WeakReference<ImageView> coverRef;
		private final Album album;

		public AlbumClickListener(Album album, ImageView cover) {
			this.coverRef = new WeakReference<ImageView>(cover);
			this.album = album;
		}

		@Override
		public void onClick(View v) {
			// getActivity() returns null once the fragment is detached; the click is then dropped.
			if (getActivity() != null) {
				Intent intent = new Intent(getActivity(), AlbumActivity.class);
				intent.putExtra("album", album);

				// The shared-element transition is used only when the cover bitmap is available
				// and the image view still exists. The transition name joins a prefix with the
				// album id, for example "shared_album_cover_42" for id 42; otherwise a plain start
				// is used.
				if (artworkLoader.getAlbumBitmap(album, true) != null && coverRef.get() != null) {
					intent.putExtra("orientation", getResources().getConfiguration().orientation);

					ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
							new Pair<View, String>(coverRef.get(), "shared_album_cover_" + album.id));
					ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
				} else {
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Shows the album popup menu and handles its items. The same instance serves taps and long
	 * presses on the more button and long presses on the whole row.
	 */
	class AlbumMenuListener implements View.OnClickListener, View.OnLongClickListener,
			PopupMenu.OnMenuItemClickListener {
		private final Album album;
		private final WeakReference<View> viewRef;

		public AlbumMenuListener(Album album, View view) {
			this.album = album;
			this.viewRef = new WeakReference<View>(view);
		}

		@Override
		public void onClick(View view) {
			// Taps that arrive while the list is being dragged are ignored.
			if (scrolling) {
				return;
			}

			try {
				// The popup is anchored to the referenced more button if it still exists. A long
				// press on the row therefore shows the menu at the button, not at the row.
				View showView = viewRef.get() == null ? view : viewRef.get();
				PopupMenu popupmenu = new PopupMenu(view.getContext(), showView);
				popupmenu.inflate(R.menu.album_menu);
				popupmenu.setOnMenuItemClickListener(this);

				Menu menu = popupmenu.getMenu();
				// The edit-tag item is forced visible.
				if (menu != null) {
					MenuItem editTag = menu.findItem(R.id.edit_tag);
					if (editTag != null) {
						editTag.setVisible(true);
					}
				}

				popupmenu.show();

			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			onClick(v);
			return true;
		}

		/**
		 * Most actions first load the album's songs, or its artist, asynchronously on
		 * ThreadPools.serialExecutor and act in the callback. Every item is reported as handled.
		 */
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int id = item.getItemId();

			if (id == R.id.play) {

				new MediaLoaders.AlbumSongLoader(getActivity(), album, 9) {

					@Override
					protected void onSongsLoaded(List<Song> songs) {
						// The rating prompt is considered only when playback actually started.
						if (PlayQueueUtils.playSongFrom(getActivity(), songs, null)) {
							AppRater.showRatePromptIfNeeded(getActivity());
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);

			} else if (id == R.id.artist) {

				new MediaLoaders.ArtistLoader(getActivity(), album.artistId, 9) {

					@Override
					protected void onArtistLoaded(Artist artist) {
						if (artist != null && getActivity() != null) {
							Intent intent = new Intent(getActivity(), ArtistActivity.class);
							intent.putExtra("artist", artist);
							startActivity(intent);
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);

			} else if (id == R.id.add2playlist) {

				new MediaLoaders.AlbumSongLoader(getActivity(), album, 9) {

					@Override
					protected void onSongsLoaded(List<Song> songs) {
						// A detached fragment or an album with no songs opens no dialog.
						if (getActivity() == null || songs.size() <= 0) {
							return;
						}

						new AddToPlaylistDialog(getActivity(), songs, album.name).show();
					}

				}.executeOnExecutor(ThreadPools.serialExecutor);

			} else if (id == R.id.add2queue) {

				new MediaLoaders.AlbumSongLoader(getActivity(), album, 9) {

					@Override
					protected void onSongsLoaded(List<Song> songs) {
						// The count is taken before the songs are handed to the queue and is used
						// in the confirmation toast.
						int count = songs.size();

						if (PlayQueueUtils.addToQueue(getActivity(), songs)) {
							Toast.makeText(getActivity(), SongStrings.addSongToQueueText(getResources(), count),
									Toast.LENGTH_LONG).show();
						}
					}

				}.executeOnExecutor(ThreadPools.serialExecutor);
			} else if (id == R.id.edit_tag) {
				if (getActivity() != null) {
					Intent intent = new Intent(getActivity(), TagAlbumActivity.class);
					intent.putExtra("album", album);

					startActivityForResult(intent, 103);
				}
			} else if (id == R.id.delete) {

				new MediaLoaders.AlbumSongLoader(getActivity(), album, 9) {

					@Override
					protected void onSongsLoaded(List<Song> songs) {
						if (getActivity() == null) {
							return;
						}

						DeleteConfirmDialog dialog = new DeleteConfirmDialog(getActivity(), songs,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The songs are read back from the dialog instance instead
										// of from the enclosing callback's list.
										List<Song> songs = ((DeleteConfirmDialog) dialog).getSongs();

										new DeleteSongsTask(getActivity(), songs) {

											@Override
											protected void onPrepareDelete(ContentResolver resolver) {
												// Album-level rows are removed through MediaLibrary
												// when a resolver is supplied.
												if (resolver != null) {
													MediaLibrary.deleteAlbumSongs(resolver, album);
												}
											}

											@Override
											protected void onResult(Object result) {
												// The album is located with indexOf, which depends
												// on Album equality. A result of -1 means the list
												// was already rebuilt without it, so nothing
												// changes; otherwise only that row is removed and
												// animated.
												int position = adapter.getItems().indexOf(album);

												if (position != -1) {
													adapter.getItems().remove(position);
													adapter.notifyItemRemoved(position);

													updateEmptyView();
												}
											}

										}.executeOnExecutor(ThreadPools.serialExecutor);
									}
								});

						dialog.show();
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);

			}

			return true;
		}
	}

	/**
	 * Cancels a load that is still running and starts a new one, with priority 10 when no adapter
	 * exists yet and 11 otherwise. The background step returns null when both the albums and the
	 * layout mode are unchanged. The main-thread step then rebuilds the adapter and layout,
	 * creates the first adapter, or swaps the items.
	 */
	@Override
	public void onFinished() {
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		loadTask = new PriorityTask<Void, Void, List<Album>>(adapter == null ? 10 : 11) {
			// Compares the preference with the current layout manager: 0 expects a grid and 1
			// expects anything else. Other values never report a change; for example, a preference
			// of 1 with a GridLayoutManager returns true. It runs on both the background and main
			// threads, and exceptions such as a null recyclerView are logged and treated as no
			// change.
			private boolean isLayoutModeChanged() {
				if (getActivity() == null) {
					return false;
				}

				try {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					int layoutStyle = preferences.getInt("albumShow", 0);

					RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
					if (layoutStyle == 0 && !(manager instanceof GridLayoutManager)) {
						return true;
					}

					if (layoutStyle == 1 && manager instanceof GridLayoutManager) {
						return true;
					}
				} catch (Throwable t) {
					AppLog.logException(t);
				}

				return false;
			}

			@Override
			protected List<Album> runInBackground(Void... para) {
				if (getActivity() == null) {
					return null;
				}

				// The query runs on the background thread.
				List<Album> albums = MediaLibrary.queryAlbums(getActivity());

				// Skip list rebuilding if the content and the layout mode are unchanged.
				if (adapter != null && MediaComparators.albumsEqual(albums, adapter.getItems()) && !isLayoutModeChanged()) {
					return null;
				}

				return albums;
			}

			@Override
			protected void onPostExecute(List<Album> albums) {
				// A null result means nothing changed or the fragment was detached. Results that
				// arrive after the activity starts finishing or the fragment is removed are also
				// dropped.
				if (albums == null || getActivity() == null || getActivity().isFinishing() || !isAdded()) {
					return;
				}

				try {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

					int layoutStyle = preferences.getInt("albumShow", 0);
					// Checked again on the main thread, because the preference or the manager may
					// have changed after the background check.
					if (isLayoutModeChanged()) {
						if (recyclerView != null) {
							if (layoutStyle == 0) {
								// A new adapter of the matching type is needed, because the grid
								// and list adapters bind different holders.
								adapter = new GridAdapter(albums);
							} else {
								adapter = new ListAdapter(albums);
							}

							applyLayoutMode(layoutStyle);

							recyclerView.setAdapter(adapter);
							updateEmptyView();
						}
					} else {
						if (adapter == null) {
							if (recyclerView != null) {
								if (layoutStyle == 0) {
									adapter = new GridAdapter(albums);
								} else {
									adapter = new ListAdapter(albums);
								}

								recyclerView.setAdapter(adapter);
								updateEmptyView();
								// The album-count range label is tracked only once.
								if (!EventTracker.isTracked("album size")) {
									EventTracker.track("media", "album size", AppUtils.getCountRangeLabel(albums.size()));
								}
							}
						} else {
							// Keeping the same adapter preserves the scroll position; the items
							// are replaced and all rows are rebound.
							adapter.setItems(albums);
							adapter.notifyDataSetChanged();
							updateEmptyView();
						}
					}
				} catch (Throwable t) {
					AppLog.logException(t);
				}
			}
		};

		loadTask.executeOnExecutor(ThreadPools.serialExecutor);

		if (AppLog.debugEnabled) {
			AppLog.logInfo("Async loading fragment: " + getClass().getSimpleName());
		}
	}

	/**
	 * Becoming visible with an existing adapter checks preferences and reloads. Becoming hidden
	 * cancels pending artwork loads, and artworkLoader stays null until onCreate runs.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			if (adapter != null) {
				checkPreferencesChanged();
				onFinished();
			}
		} else {
			if (artworkLoader != null) {
				artworkLoader.cancelAll();
			}
		}
	}

	/**
	 * Only a grid needs its span count recomputed for the new configuration; a list is left as it
	 * is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
			manager.setSpanCount(AppUtils.getGridColumnCount(newConfig));
			manager.requestLayout();
		}
	}

	/**
	 * Does nothing until the view exists. The first resume queries albums synchronously on the
	 * main thread when AppUtils.isActivityAllowed agrees, and otherwise uses the asynchronous
	 * path. An existing adapter is refreshed only when the activity is allowed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (recyclerView == null) {
			return;
		}

		if (adapter == null) {
			if (AppUtils.isActivityAllowed(this)) {
				if (AppLog.debugEnabled) {
					AppLog.logInfo("Sync loading fragment: " + getClass().getSimpleName());
				}
				List<Album> albums = MediaLibrary.queryAlbums(getActivity());
				if (!EventTracker.isTracked("album size")) {
					EventTracker.track("media", "album size", AppUtils.getCountRangeLabel(albums.size()));
				}

				int layoutStyle = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("albumShow", 0);

				if (layoutStyle == 0) {
					adapter = new GridAdapter(albums);
				} else {
					adapter = new ListAdapter(albums);
				}
				recyclerView.setAdapter(adapter);
				updateEmptyView();
			} else {
				checkPreferencesChanged();
				onFinished();
			}
		} else {
			if (AppUtils.isActivityAllowed(this)) {
				checkPreferencesChanged();
				onFinished();
			}
		}
	}

	/**
	 * List rows use a tinted placeholder. mutate() gives this adapter its own drawable state, so
	 * the color filter does not change other users of the same resource.
	 */
	class ListAdapter extends CardListAdapter<Album> implements FastScroller.BubbleTextProvider {
		private Drawable placeHolder;

		public ListAdapter(List<Album> albums) {
			super(albums);
			placeHolder = ContextCompat.getDrawable(getActivity(), R.drawable.img_album).mutate();
			placeHolder.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
		}

		@Override
		protected void bindItem(CardListHolder viewHolder, Album item) {
			super.bindItem(viewHolder, item);

			// The menu listener is anchored to the more button even when it is triggered by a long
			// press on the row.
			AlbumMenuListener listener = new AlbumMenuListener(item, viewHolder.moreButton);
			viewHolder.moreButton.setOnClickListener(listener);
			viewHolder.moreButton.setOnLongClickListener(listener);

			viewHolder.rippleView.setOnLongClickListener(listener);
			viewHolder.rippleView.setOnClickListener(new AlbumClickListener(item, viewHolder.artwork));
			viewHolder.titleView.setText(item.name);
			// The literal "<unknown>" artist is shown as the localized unknown-artist string.
			viewHolder.subtitleView.setText("<unknown>".equals(item.artist)
					? getString(R.string.unknown_artist) : item.artist);

			viewHolder.detailView.setText(SongStrings.songCountText(getResources(), item.songCount));

			// No colorizer is passed for list rows.
			artworkLoader.loadAlbum(item, null, viewHolder.artwork, placeHolder, true, true);
		}

		@Override
		public String getBubbleText(int position) {
			Album album = getItem(position);

			// Returns the first character of the album name, for example "A" for "Abbey Road". It
			// returns null for a missing album or an empty name.
			return album == null || TextUtils.isEmpty(album.name) ? null : Character.toString(album.name.charAt(0));
		}
	}

	/**
	 * Binds the same data as ListAdapter, but its artwork uses the plain resource placeholder and
	 * a CardPaletteColorizer for the card.
	 */
	class GridAdapter extends CardGridAdapter<Album> implements FastScroller.BubbleTextProvider {

		public GridAdapter(List<Album> albums) {
			super(albums);
		}

		@Override
		protected void bindItem(CardGridHolder viewHolder, Album item) {
			super.bindItem(viewHolder, item);
			AlbumMenuListener listener = new AlbumMenuListener(item, viewHolder.moreButton);
			viewHolder.moreButton.setOnClickListener(listener);
			viewHolder.moreButton.setOnLongClickListener(listener);

			viewHolder.rippleView.setOnLongClickListener(listener);
			viewHolder.rippleView.setOnClickListener(new AlbumClickListener(item, viewHolder.artwork));
			viewHolder.titleView.setText(item.name);
			viewHolder.subtitleView.setText("<unknown>".equals(item.artist)
					? getString(R.string.unknown_artist) : item.artist);

			viewHolder.detailView.setText(SongStrings.songCountText(getResources(), item.songCount));

			artworkLoader.loadAlbum(item, new CardPaletteColorizer(viewHolder.cardView, item), viewHolder.artwork,
					R.drawable.img_album, true, true);
		}

		@Override
		public String getBubbleText(int position) {
			Album album = getItem(position);

			return album == null || TextUtils.isEmpty(album.name) ? null : Character.toString(album.name.charAt(0));
		}
	}
}
