/*
 * Builds a genre's detail screen: a header, a strip of the genre's albums, a "tracks" title and
 * the genre's songs, all in one RecyclerView. The genre comes from the launching intent, and the
 * screen closes at once without it. onFinished reloads the genre's albums and songs on a
 * background task. Album deletion, song removal and a change of the "genreSort" preference all
 * call it. When the task returns new data, it updates the header counts, the albums strip, the fab
 * and the adapter. GenreAdapter reads the shared albums, songs and hasLoaded fields directly, so
 * it must be refreshed after they change.
 */
package com.draravel.play;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draravel.play.model.Album;
import com.draravel.play.model.Genre;
import com.draravel.play.model.Song;
import com.draravel.play.view.AlbumsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.MediaComparators;
import unnamed.SongViewHolder;
import unnamed.ThreadPools;
import unnamed.SongStrings;
import unnamed.AppRater;
import unnamed.SongViewHolder2;
import unnamed.SongItemBinder;
import unnamed.AppUtils;
import unnamed.MediaLibrary;
import unnamed.R;
import unnamed.QueueController;
import unnamed.PlayQueueUtils;
import unnamed.PlaybackState;

public class GenreActivity extends DetailActivity {

	private GenreAdapter adapter;

	private Genre genre;

	private List<Album> albums;
	private List<Song> songs;

	private AlbumsView albumsView;

	/**
	 * Set by the first applied load result. It switches showFab to updateFabVisibility and reveals
	 * the empty-list row.
	 */
	private boolean hasLoaded;

	private AsyncTask<Void, Void, Pair<List<Album>, List<Song>>> loadTask;

	private void setupAlbumsView() {
		albumsView = new AlbumsView(this, albums);
		albumsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Deleting an album changes the genre's contents, so the whole genre is queried again.
		albumsView.setOnAlbumDeleteListener(new AlbumsView.OnAlbumDeleteListener() {
			@Override
			public void onAlbumDeleted(Album album) {
				onFinished();
			}
		});
	}

	@Override
	public void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		genre = getIntent().getParcelableExtra("genre");

		if (genre == null) {
			finish();
			return;
		}

		// Start with empty lists so the adapter and bindHeader can read sizes before the first
		// load returns.
		this.albums = Collections.emptyList();
		this.songs = Collections.emptyList();

		// set up the recycler view
		inflateHeader(recyclerView);
		setupAlbumsView();

		adapter = new GenreAdapter();
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected int getHeaderLayoutRes() {
		return R.layout.content_header_mini;
	}

	@Override
	public void onFinished() {
		// Cancelling the previous unfinished load means its onPostExecute never runs, so a stale
		// result cannot overwrite a newer one.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		loadTask = new AsyncTask<Void, Void, Pair<List<Album>, List<Song>>>() {
			@Override
			protected Pair<List<Album>, List<Song>> doInBackground(Void... params) {
				// The library returns songs first and albums second. The task's result swaps them
				// into albums-then-songs order.
				Pair<List<Song>, List<Album>> pair = MediaLibrary.queryGenreMembers(GenreActivity.this, genre);
				// An empty genre always produces a result, whatever the equality check would say
				// against the initial empty lists. This lets the first load of an empty genre
				// still set hasLoaded and show the fab.
				if (pair.first.isEmpty() && pair.second.isEmpty()) {
					return new Pair<>(pair.second, pair.first);
				} else {
					// null means the content has not changed
					if (MediaComparators.songsEqual(pair.first, songs)
							&& MediaComparators.albumsEqual(pair.second, albums)) {
						return null;
					} else {
						return new Pair<>(pair.second, pair.first);
					}
				}
			}

			@Override
			protected void onPostExecute(Pair<List<Album>, List<Song>> pair) {
				// A null result means the content is unchanged, so the views are left as they are.
				if (pair == null) return;

				albums = pair.first;
				songs = pair.second;

				if (text2 != null) {
					text2.setText(SongStrings.albumCountText(getResources(), albums.size()));
				}

				if (text3 != null) {
					text3.setText(SongStrings.songCountText(getResources(), songs.size()));
				}

				if (albumsView != null) {
					albumsView.setItems(albums);
				}

				// The category title reads "albums" when the albums strip is shown, otherwise
				// "tracks".
				categoryTitle.setText(getString(albums.size() > 0 ? R.string.albums : R.string.tracks));

				if (!hasLoaded) {
					hasLoaded = true;
					showFab();
				} else {
					updateFabVisibility();
				}

				if (adapter != null) {
					adapter.refresh();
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
		// Work on a copy, because Collections.shuffle reorders in place and the adapter's list
		// must keep its displayed order.
		List<Song> songs = new ArrayList<>(adapter.getSongs());
		QueueController controller = getPlayer();

		if (songs.size() > 0 && controller != null) {
			// Queue ids are set from the unshuffled order; only the list passed to setQueueFrom is
			// shuffled, starting at index 0.
			controller.setQueueIds(PlayQueueUtils.toIds(songs));
			Collections.shuffle(songs);
			controller.setQueueFrom(songs, 0, true);

			AppRater.showRatePromptIfNeeded(this);
		}
	}

	@Override
	protected String getTitleText() {
		return genre == null ? "" : genre.name;
	}

	@Override
	protected boolean bindHeader() {
		Drawable drawable = AppUtils.tintDrawable(this, R.drawable.ve_genre,
				AppUtils.getThemeAttrData(this, R.attr.lightTextSecondary));
		imageView.setImageDrawable(drawable);

		if (albums.size() > 0) {
			categoryTitle.setText(getString(R.string.albums));
		} else {
			categoryTitle.setText(getString(R.string.tracks));
		}

		text1.setText(getTitleText());
		// Until the load finishes, the counts come from the genre extra itself. onPostExecute
		// later replaces them with the loaded sizes.
		text2.setText(SongStrings.albumCountText(getResources(), genre.albumCount));
		text3.setText(SongStrings.songCountText(getResources(), genre.songCount));
		return false;
	}

	@Override
	protected void refreshArtwork() {
		super.refreshArtwork();

		if (albumsView != null && albums != null) {
			albumsView.setItems(albums);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate menu, this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sort_menu, menu);

		ActionProvider provider = new ActionProvider(this) {
			@Override
			public View onCreateActionView() {
				return null;
			}

			@Override
			public boolean hasSubMenu() {
				return true;
			}

			@Override
			public void onPrepareSubMenu(SubMenu subMenu) {
				// The submenu is prepared again each time it opens, so it is cleared to avoid
				// duplicate items.
				subMenu.clear();

				MenuItem item1 = subMenu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
				MenuItem item2 = subMenu.add(0, R.id.sort_album, 0, R.string.album_uppercase);
				MenuItem item3 = subMenu.add(0, R.id.sort_artist, 0, R.string.artist_uppercase);
				MenuItem item4 = subMenu.add(0, R.id.sort_date, 0, R.string.date_added);

				MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Maps menu ids to stored sort codes: album 1, artist 2, date added 3.
						// Alpha and any other id give 0.
						int itemId = 0;
						if (item.getItemId() == R.id.sort_album) {
							itemId = 1;
						} else if (item.getItemId() == R.id.sort_artist) {
							itemId = 2;
						} else if (item.getItemId() == R.id.sort_date) {
							itemId = 3;
						}

						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GenreActivity.this);
						// Selecting the sort already in use writes nothing and does not reload.
						if (preferences.getInt("genreSort", 0) != itemId) {
							preferences.edit().putInt("genreSort", itemId).apply();
							onFinished();
						}

						return true;
					}
				};

				item1.setOnMenuItemClickListener(listener);
				item2.setOnMenuItemClickListener(listener);
				item3.setOnMenuItemClickListener(listener);
				item4.setOnMenuItemClickListener(listener);

				// Group 0 is made exclusive-checkable, so only the item for the stored sort shows
				// as checked.
				subMenu.setGroupCheckable(0, true, true);

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GenreActivity.this);
				int sort = preferences.getInt("genreSort", 0);
				MenuItem currentItem;
				// Stored values outside 1 to 3 fall back to the alpha item, matching the default
				// of 0.
				switch (sort) {
					case 1:
						currentItem = item2;
						break;
					case 2:
						currentItem = item3;
						break;
					case 3:
						currentItem = item4;
						break;
					default:
						currentItem = item1;
						break;
				}

				currentItem.setChecked(true);
			}
		};

		MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_sort), provider);

		return true;
	}

	@Override
	protected String getTransitionName() {
		return "shared_genre_image_" + genre.id;
	}

	@Override
	protected void closeDrawerIfOpen() {
		// Refreshes only after the first load, so the empty-list row is not rebuilt before data
		// exists.
		if (adapter != null && hasLoaded) {
			adapter.refresh();
		}
	}

	@Override
	protected void onScrollSettled() {
		super.onScrollSettled();
		// The albums strip pauses loading while the list scrolls and resumes once scrolling
		// settles.
		if (albumsView != null) {
			albumsView.resumeLoading();
		}
	}

	@Override
	protected void onScrollStarted() {
		super.onScrollStarted();
		if (albumsView != null) {
			albumsView.pauseLoading();
		}
	}

	/**
	 * Rows are a fixed block of headerCount leading rows followed by one row per song. For
	 * example, 2 albums and 5 songs give headerCount 3 and 8 items, and position 4 shows song
	 * index 1.
	 */
	class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private int headerCount;

		private void bindSong(SongViewHolder2 songUI, Song song) {
			songActions.bindSong(songUI, song);
		}

		private void updateHeaderCount() {
			// With albums there are three leading rows: header, albums strip and tracks title.
			// Without albums only the header remains. The value is cached, so refresh must run
			// after albums change or song offsets go wrong.
			headerCount = albums.size() > 0 ? 3 : 1;
		}

		public GenreAdapter() {
			updateHeaderCount();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof SongViewHolder2) {
				bindSong((SongViewHolder2) holder, getSong(position));
			} else if (holder instanceof SongViewHolder && ((SongViewHolder) holder).position == 5) {
				// The SongViewHolder's position field holds the view type it was created with; 5
				// is the empty view. It stays invisible until the first load so "no songs" does
				// not flash before data arrives.
				holder.itemView.setVisibility(hasLoaded ? View.VISIBLE : View.INVISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			// With neither albums nor songs, one extra row is added for the empty view. Header
			// only gives 1 + 1 = 2 items. Albums but no songs gives 3 items and no empty row.
			if (albums.size() == 0 && songs.size() == 0) {
				return headerCount + 1;
			} else {
				return headerCount + songs.size();
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 1;
			} else if (albums.size() > 0) {
				if (position == 1) {
					return 2;
				} else if (position == 2) {
					return 3;
				} else {
					return 4;
				}
			} else {
				// Without albums, position 1 onward holds songs, or the empty view when there are
				// none.
				return songs.size() == 0 ? 5 : 4;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			switch (viewType) {
				case 1:
					holder = new SongViewHolder(contentView, 1);
					break;
				case 2:
					holder = new SongViewHolder(albumsView, 2);
					break;
				case 3:
					View category = inflater.inflate(R.layout.category, parent, false);
					((TextView) category.findViewById(R.id.category_title)).setText(getString(R.string.tracks));
					holder = new SongViewHolder(category, 3);
					break;
				case 5:
					TextView emptyView = (TextView) inflater.inflate(R.layout.empty_view, parent, false);
					emptyView.setText(R.string.no_songs_genre);
					holder = new SongViewHolder(emptyView, 5);
					break;
				case 4:
					View view = inflater.inflate(R.layout.song, parent, false);
					holder = new SongViewHolder2(view);
					break;
			}

			return holder;
		}

		public List<Song> getSongs() {
			return songs;
		}

		public void refresh() {
			updateHeaderCount();
			notifyDataSetChanged();
		}

		private final SongItemBinder songActions = new SongItemBinder(GenreActivity.this) {

			@Override
			protected List<Song> getSongs() {
				return songs;
			}

			@Override
			protected boolean isSelected(Song song) {
				// A song is highlighted when its id matches the playing id and playback is not
				// stopped.
				return playingId == song.id && playState != PlaybackState.STATE_STOPPED;
			}

			@Override
			protected void onSongRemoved(Song song) {
				// Removing a song re-queries the genre so the counts and lists stay consistent.
				onFinished();
			}

			@Override
			protected boolean canEditTag() {
				return true;
			}

			@Override
			protected boolean isPlaying() {
				return PlaybackState.isPlayingOrBuffering(playState);
			}
		};

		Song getSong(int position) {
			int index = position - headerCount;
			// Header positions and indices past the end give null instead of throwing.
			return songs != null && index < songs.size() && index >= 0 ? songs.get(index) : null;
		}
	}
}
