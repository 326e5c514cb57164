/*
 * Shows the device's music genres in a scrolling list, each row with album and song counts. A tap
 * on a row opens that genre's own screen, and a popup menu can play, add to a playlist, queue or
 * delete the genre's songs. On first show, onResume queries synchronously when
 * AppUtils.isActivityAllowed is true; otherwise onFinished runs the query in the background on the
 * serial executor. The background query hands back a list only when it differs from the adapter's.
 * The adapter field outlives the view and is shared by the loader, the empty-view logic and the
 * delete flow.
 */
package com.draravel.play.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.GenreActivity;
import com.draravel.play.model.Genre;
import com.draravel.play.model.Song;
import com.draravel.play.view.FastScroller;
import com.draravel.play.view.RippleView;

import java.lang.ref.WeakReference;
import java.util.List;

import android.support.v4.app.Fragment;
import unnamed.AddToPlaylistDialog;
import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.DeleteConfirmDialog;
import unnamed.DeleteSongsTask;
import unnamed.EventTracker;
import unnamed.MediaComparators;
import unnamed.MediaLibrary;
import unnamed.MediaLoaders;
import unnamed.PlayQueueUtils;
import unnamed.PriorityTask;
import unnamed.RecyclerAdapterBase;
import unnamed.SongStrings;
import unnamed.TintedStateDrawable;
import unnamed.ThreadPools;
import unnamed.ViewHolderBase;

public class GenreFragment extends Fragment implements Callback {
	/**
	 * The running background load, kept so a newer onFinished call can cancel one still in flight.
	 */
	private AsyncTask<Void, Void, List<Genre>> loadTask;

	private TextView emptyView;
	/**
	 * Null until the first load finishes; it then survives view recreation and is reused by
	 * onCreateView, later reloads and the delete flow.
	 */
	private GenreAdapter adapter;
	private RecyclerView recyclerView;

	private void updateEmptyView() {
		// The empty message shows only once an adapter exists and holds zero items, so it stays
		// hidden while the first load is pending.
		emptyView.setVisibility(adapter == null || adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycler, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));

		emptyView = (TextView) view.findViewById(R.id.empty_view);
		emptyView.setText(R.string.no_genres);
		// An adapter kept from an earlier view is attached right away, so the list reappears
		// without waiting for a reload.
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
			updateEmptyView();
		}

		((FastScroller) view.findViewById(R.id.fast_scroller)).setRecyclerView(recyclerView);

		return view;
	}

	@Override
	public void onFinished() {
		// A load still running is cancelled before another starts, so two result lists cannot race
		// to update the adapter.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		loadTask = new PriorityTask<Void, Void, List<Genre>>(adapter == null ? 10 : 11) {
			@Override
			protected List<Genre> runInBackground(Void... params) {
				return loadGenres(params);
			}

			protected List<Genre> loadGenres(Void... params) {
				if (getActivity() != null) {
					List<Genre> genres = MediaLibrary.queryGenres(getActivity().getContentResolver(), loadTask);
					// Returning null when the query matches the current items makes onGenresLoaded
					// skip the redraw; with no adapter yet, the list is always returned.
					if (adapter == null || !MediaComparators.genresEqual(genres, adapter.getItems())) {
						return genres;
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(List<Genre> list) {
				onGenresLoaded(list);
			}

			protected void onGenresLoaded(List<Genre> result) {
				// The result arrives on the main thread after an unknown delay, so it is dropped
				// when nothing changed or the fragment is no longer attached to a live activity.
				if (result != null && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
					try {
						if (adapter == null) {
							// Without a view there is nowhere to attach, and adapter stays null so
							// the next onResume loads again.
							if (recyclerView != null) {
								// The genre count bucket is reported once; later loads check the
								// tracker first.
								if (!EventTracker.isTracked("genre size")) {
									EventTracker.track("media", "genre size", AppUtils.getCountRangeLabel(result.size()));
								}
								adapter = new GenreAdapter(result);
								recyclerView.setAdapter(adapter);
								updateEmptyView();
							}
						}
						else {
							adapter.setItems(result);
							adapter.notifyDataSetChanged();
							updateEmptyView();
						}
					} catch (Throwable e) {
						// Failures while applying the result are logged rather than thrown on the
						// main thread.
						AppLog.logException(e);
					}
				}
			}

		};

		loadTask.executeOnExecutor(ThreadPools.serialExecutor);

		if (AppLog.debugEnabled) {
			AppLog.logInfo("Async loading fragment: " + getClass().getSimpleName());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Becoming visible after the first load triggers a background refresh so changes made
		// elsewhere appear.
		if (isVisibleToUser && adapter != null) {
			onFinished();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (recyclerView != null) {
			// First show only: the list is built here synchronously when isActivityAllowed is
			// true, otherwise it is loaded in the background.
			if (adapter == null) {
				if (!AppUtils.isActivityAllowed(this)) {
					onFinished();
				}
				else {
					if (AppLog.debugEnabled) {
						AppLog.logInfo("Sync loading fragment: " + getClass().getSimpleName());
					}

					List<Genre> list = MediaLibrary.queryGenres(getActivity().getContentResolver(), null);

					if (!EventTracker.isTracked("genre size")) {
						EventTracker.track("media", "genre size", AppUtils.getCountRangeLabel(list.size()));
					}

					adapter = new GenreAdapter(list);
					recyclerView.setAdapter(adapter);
					updateEmptyView();
				}
			}
			else {
				// Later resumes refresh in the background only when isActivityAllowed is true.
				if (AppUtils.isActivityAllowed(this)) {
					onFinished();
				}
			}
		}
	}

	/**
	 * Binds genre rows into the song row layout and supplies the fast scroller's bubble letter.
	 */
	class GenreAdapter extends RecyclerAdapterBase<Genre, GenreViewHolder> implements FastScroller.BubbleTextProvider {
		private int accentColor;
		private int secondaryColor;
		private Drawable miniIcon;

		public GenreAdapter(List<Genre> items) {
			super(R.layout.song, items);
			// Theme colors and the tinted genre icon are resolved once per adapter and shared by
			// every row.
			accentColor = AppUtils.getThemeAttrData(getActivity(), R.attr.colorAccent);
			secondaryColor = AppUtils.getThemeAttrData(getActivity(), android.R.attr.textColorSecondary);
			miniIcon = AppUtils.tintDrawable(getActivity(), R.drawable.ve_genre_mini, secondaryColor);
		}

		protected GenreViewHolder createViewHolder(View view) {
			return new GenreViewHolder(view);
		}

		@Override
		protected void bindItem(GenreViewHolder holder, Genre item) {
			bindGenre(holder, item);
		}

		protected void bindGenre(GenreViewHolder holder, Genre genre) {
			// One listener serves both the menu button and a long press on the row, so both open
			// the same popup.
			GenreMenuListener listener = new GenreMenuListener(genre, holder.menuButton);

			holder.icon.setImageDrawable(miniIcon);

			holder.titleText.setText(genre.name);
			// The second text slot shows the album count and the third, named for a duration,
			// shows the song count.
			holder.countText.setText(SongStrings.albumCountText(getResources(), genre.albumCount));
			holder.durationText.setText(SongStrings.songCountText(getResources(), genre.songCount));

			// The overflow icon uses the secondary color, with the accent as its alternate state
			// color.
			holder.menuButton.setImageDrawable(new TintedStateDrawable(AppUtils.getDrawableSafe(getActivity(), R.drawable.ic_more_24dp), secondaryColor, accentColor));
			holder.menuButton.setOnLongClickListener(listener);
			holder.menuButton.setOnClickListener(listener);

			holder.ripple.setOnLongClickListener(listener);
			holder.ripple.setOnClickListener(new GenreClickListener(genre));
		}

		@Override
		protected GenreViewHolder createHolder(View itemView) {
			return createViewHolder(itemView);
		}

		@Override
		public String getBubbleText(int pos) {
			Genre genre = (Genre) getItem(pos);
			// Uses the first character of the name, e.g. "Jazz" gives "J"; a missing genre or
			// empty name yields null.
			return genre != null && !TextUtils.isEmpty(genre.name) ? Character.toString(genre.name.charAt(0)) : null;
		}

	}

	/**
	 * Opens GenreActivity with the tapped genre under the "genre" extra; taps after the fragment
	 * detaches are ignored.
	 */
	class GenreClickListener implements View.OnClickListener {
		private Genre genre;

		public GenreClickListener(Genre genre) {
			this.genre = genre;
		}

		@Override
		public void onClick(View v) {
			if (getActivity() != null) {
				Intent intent = new Intent(getActivity(), GenreActivity.class);
				intent.putExtra("genre", genre);
				startActivity(intent);
			}
		}
	}

	class GenreMenuListener implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
		private final Genre genre;
		/**
		 * Held weakly so the listener does not keep the view alive; onClick falls back to the
		 * clicked view once it is gone.
		 */
		private final WeakReference<View> menuAnchor;

		public GenreMenuListener(Genre genre, View anchor) {
			this.genre = genre;
			this.menuAnchor = new WeakReference<>(anchor);
		}

		@Override
		public void onClick(View view) {
			try {
				View anchor = menuAnchor.get() == null ? view : menuAnchor.get();
				PopupMenu menu = new PopupMenu(view.getContext(), anchor);
				menu.inflate(R.menu.genre_menu);
				menu.setOnMenuItemClickListener(this);
				menu.show();
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			onClick(v);
			// Returning true marks the long press as handled after showing the same popup a click
			// would.
			return true;
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			int id = menuItem.getItemId();

			if (id == R.id.play) {
				// Each menu action first loads the genre's songs on the serial executor and acts
				// on them in onSongsLoaded.
				new MediaLoaders.GenreSongLoader(getActivity(), genre, 9) {
					@Override
					protected void onSongsLoaded(final List<Song> list) {
						// The rate prompt is considered only when playback actually started from
						// the loaded list.
						if (PlayQueueUtils.playSongFrom(getActivity(), list, null)) {
							AppRater.showRatePromptIfNeeded(getActivity());
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);
			}
			else if (id == R.id.add2playlist) {
				new MediaLoaders.GenreSongLoader(getActivity(), genre, 9) {
					@Override
					protected void onSongsLoaded(final List<Song> list) {
						// An empty genre opens no dialog; the genre name is passed to the playlist
						// dialog along with the songs.
						if (getActivity() != null && list.size() > 0) {
							AddToPlaylistDialog dialog = new AddToPlaylistDialog(getActivity(), list, genre.name);
							dialog.show();
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);
			}
			else if (id == R.id.add2queue) {
				new MediaLoaders.GenreSongLoader(getActivity(), genre, 9) {
					@Override
					protected void onSongsLoaded(final List<Song> list) {
						// The toast count is the loaded list size, e.g. 12 songs gives the
						// twelve-song text, and it shows only when addToQueue reports success.
						int numEnqueued = list.size();
						boolean enqueued = PlayQueueUtils.addToQueue(getActivity(), list);
						if (enqueued) {
							Toast.makeText(getActivity(), SongStrings.addSongToQueueText(getResources(), numEnqueued), Toast.LENGTH_LONG).show();
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);
			}
			else if (id == R.id.delete) {
				new MediaLoaders.GenreSongLoader(getActivity(), genre, 9) {
					@Override
					protected void onSongsLoaded(final List<Song> list) {
						if (getActivity() != null) {
							// Nothing is removed until the user confirms in this dialog.
							DeleteConfirmDialog dialog = new DeleteConfirmDialog(getActivity(), list, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Deletes the songs held by the dialog, not the list captured
									// in this callback.
									new DeleteSongsTask(getActivity(), ((DeleteConfirmDialog) dialog).getSongs()) {
										@Override
										protected void onPrepareDelete(ContentResolver contentResolver) {
											if (contentResolver != null) {
												for (Song song : songs) {
													// Each song is deleted before the genre itself; with
													// no resolver nothing is deleted.
													MediaLibrary.deleteSong(contentResolver, song);
												}

												MediaLibrary.deleteGenre(contentResolver, genre);
											}
										}

										@Override
										protected void onResult(Object result) {
											// The genre is found by indexOf, so it must equal an
											// adapter item; if a reload already dropped it, pos is
											// -1 and the list is left alone.
											int pos = adapter.getItems().indexOf(genre);
											if (pos != -1) {
												adapter.getItems().remove(pos);
												adapter.notifyItemRemoved(pos);
												updateEmptyView();
											}
										}
									}.executeOnExecutor(ThreadPools.serialExecutor);
								}
							});
							dialog.show();
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);
			}
			// Every item, handled or not, is reported as consumed.
			return true;
		}
	}

	/**
	 * Holds a row's views, looked up once in bindViews so binding does not search the layout
	 * again.
	 */
	class GenreViewHolder extends ViewHolderBase {
		private ImageView icon;
		private TextView titleText;
		private TextView countText;
		private TextView durationText;
		private ImageView menuButton;
		private RippleView ripple;

		public GenreViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		protected void bindViews(View itemView) {
			ripple = (RippleView) itemView.findViewById(R.id.ripple);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			menuButton = (ImageView) itemView.findViewById(R.id.button);
			titleText = (TextView) itemView.findViewById(R.id.text1);
			countText = (TextView) itemView.findViewById(R.id.text2);
			durationText = (TextView) itemView.findViewById(R.id.text3);
		}
	}
}
