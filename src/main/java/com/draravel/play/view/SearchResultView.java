/*
 * Shows the results of a search query as one scrolling list with up to three sections: an artists
 * strip, an albums strip and song rows, each under a title row, or a single message row when
 * nothing is found. setQuery strips accents and calls search, which runs a SearchTask on a serial
 * executor; its onPostExecute hands the lists to ResultAdapter.setResults, which also feeds the
 * two strip views. Playback events update currentSongId and playState, which the song binder reads
 * to highlight the playing row. Deletions from the strips or song rows set the dirty flag and run
 * the same query again.
 */
package com.draravel.play.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppLog;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.MediaLibrary;
import unnamed.PlayQueueUtils;
import unnamed.PlayStateEvent;
import unnamed.PlaybackState;
import unnamed.PriorityTask;
import unnamed.SongChangedEvent;
import unnamed.SongItemBinder;
import unnamed.SongViewHolder;
import unnamed.SongViewHolder2;
import unnamed.SourceListener;
import unnamed.ThreadPools;

public class SearchResultView extends RecyclerView implements SourceListener, AlbumsView.OnAlbumDeleteListener, ArtistsView.OnArtistDeleteListener {

	// view types of the result list
	private static final int TYPE_ARTIST = 1;
	private static final int TYPE_ALBUM = 2;
	private static final int TYPE_TITLE = 3;
	private static final int TYPE_TITLE2 = 4;
	private static final int TYPE_TITLE3 = 5;
	private static final int TYPE_ITEM = 6;
	private static final int TYPE_EMPTY = 7;

	private LayoutInflater inflater;

	private ResultAdapter adapter;

	private ArtistsView artistsView;
	private AlbumsView albumsView;

	/**
	 * Holds the accent-stripped query: null before the first setQuery, and the empty string after
	 * clearQuery, in which case no message row is shown.
	 */
	private String searchQuery;

	/**
	 * Set only when a background search reports failure and reset at the start of every search; it
	 * picks the text of the empty-result row.
	 */
	private boolean tooManyResults = false;

	/**
	 * Last seen playback state and song id, read by the song binder to highlight a row; -1 means
	 * no song has been reported yet.
	 */
	private PlaybackState playState = PlaybackState.STATE_NONE;
	private long currentSongId = -1;
	/**
	 * Set when an album, artist or song is deleted from these results and exposed through isDirty;
	 * nothing in this class clears it.
	 */
	private boolean dirty = false;

	public SearchResultView(Context context) {
		this(context, null);
	}

	public SearchResultView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchResultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflater = LayoutInflater.from(context);
		setSaveEnabled(false);

		LinearLayoutManager manager = AppUtils.createLinearLayoutManager(context);
		manager.setSmoothScrollbarEnabled(true);

		setLayoutManager(manager);
		setHasFixedSize(true);

		// Both strips are created once and reused as the single row of the artist and album
		// sections; they start empty, get their items in setResults and report deletions back to
		// this view.
		artistsView = new ArtistsView(context, Collections.<Artist>emptyList());
		artistsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		artistsView.setOnArtistDeleteListener(this);

		albumsView = new AlbumsView(context, Collections.<Album>emptyList());
		albumsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		albumsView.setOnAlbumDeleteListener(this);

		adapter = new ResultAdapter();
		setAdapter(adapter);

		// While the user drags, image loading in both strips is paused, and it resumes once
		// scrolling stops; the settling state leaves loading as it is.
		addOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					if (albumsView != null) {
						albumsView.pauseLoading();
					}
					if (artistsView != null) {
						artistsView.pauseLoading();
					}
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (albumsView != null) {
						albumsView.resumeLoading();
					}
					if (artistsView != null) {
						artistsView.resumeLoading();
					}
				}
			}
		});

	}

	// search a query
	private void search() {
		// Cleared first so a blank query or a successful search shows the plain no-result text
		// rather than the message from an earlier failed search.
		tooManyResults = false;

		// Any unfinished earlier search is cancelled, so it cannot deliver stale results after the
		// new query, blank or not.
		if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
			searchTask.cancel(true);
		}

		// A null or whitespace-only query clears all sections without starting a task; an empty
		// query then gives a count of 0, while a query of spaces still shows the no-result row.
		if (searchQuery == null || searchQuery.trim().length() == 0) {
			adapter.setResults(Collections.<Song>emptyList(), Collections.<Album>emptyList(), Collections.<Artist>emptyList());
			return;
		}

		searchTask = new SearchTask(getContext());
		// The serial executor runs searches one after another, and searchTask keeps only the
		// newest task so the next call can cancel it.
		searchTask.executeOnExecutor(ThreadPools.serialExecutor, new Void[0]);
	}

	/**
	 * Rows are redrawn only when the song or the state changes as judged by
	 * PlaybackState.matchesState; while hidden, the new values are stored and
	 * setVisibility(VISIBLE) redraws later.
	 */
	private void updateState(long songId, PlaybackState state) {
		if (songId == currentSongId && PlaybackState.matchesState(this.playState, state)) {
			return;
		}

		this.currentSongId = songId;
		this.playState = state;

		if (adapter != null && getVisibility() == View.VISIBLE) {
			adapter.notifyDataSetChanged();
		}
	}

	// if albums and artists changed, sync with the adapter lists, by setting
	// the same arrays to the views
	public void syncLists() {
		if (adapter == null || albumsView == null || artistsView == null) {
			return;
		}

		albumsView.setItems(adapter.albums);
		artistsView.setItems(adapter.artists);
	}

	/**
	 * Positions follow a fixed order: artists title and strip, albums title and strip, tracks
	 * title and song rows, with any empty section left out. With 3 artists, no albums and 4 songs
	 * the count is 2 + 1 + 4 = 7: title, artist strip, tracks title, then four song rows.
	 */
	class ResultAdapter extends Adapter<ViewHolder> {
		private List<Song> songs;
		private List<Album> albums;
		private List<Artist> artists;

		/**
		 * Gives SongItemBinder the song list, highlighting and click behaviour, reading the outer
		 * view's currentSongId and playState at bind time.
		 */
		private final SongItemBinder songItemHelper = new SongItemBinder(getContext()) {

			@Override
			protected List<Song> getSongs() {
				return ResultAdapter.this.songs;
			}

			@Override
			protected boolean isSelected(Song song) {
				// A song is highlighted when it is the current one and playback is not stopped, so
				// a paused song stays highlighted.
				return currentSongId == song.id && playState != PlaybackState.STATE_STOPPED;
			}

			@Override
			protected boolean isPlaying() {
				return PlaybackState.isPlayingOrBuffering(playState);
			}

			@Override
			protected OnClickListener createClickListener(final Song song) {
				return new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a result starts a queue that holds only the tapped song.
						List<Song> playSongs = new ArrayList<>();
						playSongs.add(song);
						PlayQueueUtils.playSongFrom(SearchResultView.this.getContext(), playSongs, song);
					}
				};
			}

			@Override
			protected void onSongRemoved(Song song) {
				// A removed song makes these results outdated, so the list is marked dirty and the
				// same query runs again.
				SearchResultView.this.setDirty(true);
				SearchResultView.this.search();
			}
		};

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ViewHolder holder = null;

			// Title rows share one category layout and differ only in their text; the strip rows
			// wrap the shared artistsView and albumsView instead of inflating a layout.
			switch (viewType) {
			case TYPE_TITLE: {
				View v = inflater.inflate(R.layout.category, parent, false);
				TextView title = (TextView) v.findViewById(R.id.category_title);
				title.setText(getContext().getString(R.string.artists));
				holder = new SongViewHolder(v, TYPE_TITLE);
				break;
			}
			case TYPE_ARTIST: {
				holder = new SongViewHolder(artistsView, TYPE_ARTIST);
				break;
			}
			case TYPE_TITLE2: {
				View v = inflater.inflate(R.layout.category, parent, false);
				TextView title = (TextView) v.findViewById(R.id.category_title);
				title.setText(getContext().getString(R.string.albums));
				holder = new SongViewHolder(v, TYPE_TITLE2);
				break;
			}
			case TYPE_ALBUM: {
				holder = new SongViewHolder(albumsView, TYPE_ALBUM);
				break;
			}
			case TYPE_TITLE3: {
				View v = inflater.inflate(R.layout.category, parent, false);
				TextView title = (TextView) v.findViewById(R.id.category_title);
				title.setText(getContext().getString(R.string.tracks));
				holder = new SongViewHolder(v, TYPE_TITLE3);
				break;
			}
			case TYPE_ITEM: {
				View v = inflater.inflate(R.layout.song, parent, false);
				holder = new SongViewHolder2(v);
				break;
			}

			case TYPE_EMPTY: {
				holder = new MessageViewHolder((TextView) inflater.inflate(R.layout.empty_view, parent, false));
				break;
			}

			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// A song row's position is turned into an index by subtracting two for each present
			// strip section and one for the tracks title. With artists and albums both present,
			// the first song is at position 5: 5 - 2 - 2 = 1, and index 1 - 1 = 0.
			if (holder instanceof SongViewHolder2) {
				int albumNum = albums == null ? 0 : albums.size();
				int artistNum = artists == null ? 0 : artists.size();

				if (artistNum != 0) {
					position -= 2;
				}
				if (albumNum != 0) {
					position -= 2;
				}
				Song song = songs.get(position - 1);

				songItemHelper.bindSong((SongViewHolder2) holder, song);
			} else if (holder instanceof MessageViewHolder) {
				MessageViewHolder mvh = (MessageViewHolder) holder;
				// The text depends on tooManyResults, which SearchTask sets when its search fails.
				mvh.setMessage(getContext().getString(tooManyResults ? R.string.too_many_result : R.string.no_result));
			}
		}

		@Override
		public int getItemCount() {
			int albumNum = albums == null ? 0 : albums.size();
			int artistNum = artists == null ? 0 : artists.size();
			int songNum = songs == null ? 0 : songs.size();
			int num = 0;

			if (albumNum != 0) {
				num += 2; // title and albums
			}
			if (artistNum != 0) {
				num += 2; // title and artists
			}
			if (songNum != 0) {
				num += 1 + songNum; // title and songs
			}

			// The message row appears only for a non-empty query with no results;
			// TextUtils.isEmpty treats null and the empty string alike, so a cleared query gives
			// an empty list.
			if (num == 0 && !TextUtils.isEmpty(searchQuery)) {
				num = 1; // show no result message
			}

			return num;
		}

		@Override
		public int getItemViewType(int position) {
			int albumNum = albums == null ? 0 : albums.size();
			int artistNum = artists == null ? 0 : artists.size();
			int songNum = songs == null ? 0 : songs.size();

			int type;

			// This case pairs with getItemCount returning 1 when all sections are empty, so
			// position 0 is the only one that reaches TYPE_EMPTY.
			if (albumNum == 0 && artistNum == 0 && songNum == 0) {
				type = TYPE_EMPTY;
			} else if (artistNum > 0) {
				if (position == 0) {
					type = TYPE_TITLE;
				} else if (position == 1) {
					type = TYPE_ARTIST;
				} else if (albumNum > 0) {
					if (position == 2) {
						type = TYPE_TITLE2;
					} else if (position == 3) {
						type = TYPE_ALBUM;
					} else if (position == 4) {
						type = TYPE_TITLE3;
					} else {
						type = TYPE_ITEM;
					}
				} else {
					if (position == 2) {
						type = TYPE_TITLE3;
					} else {
						type = TYPE_ITEM;
					}
				}

			} else {
				if (albumNum > 0) {
					if (position == 0) {
						type = TYPE_TITLE2;
					} else if (position == 1) {
						type = TYPE_ALBUM;
					} else if (position == 2) {
						type = TYPE_TITLE3;
					} else {
						type = TYPE_ITEM;
					}
				} else {
					if (position == 0) {
						type = TYPE_TITLE3;
					} else {
						type = TYPE_ITEM;
					}
				}
			}

			return type;
		}

		/**
		 * The three lists are kept here by reference and also passed to both strips before the
		 * whole list is redrawn.
		 */
		public void setResults(List<Song> songs, List<Album> albums, List<Artist> artists) {
			this.songs = songs;
			this.albums = albums;
			this.artists = artists;

			if (SearchResultView.this.albumsView != null) {
				SearchResultView.this.albumsView.setItems(albums);
			}

			if (SearchResultView.this.artistsView != null) {
				SearchResultView.this.artistsView.setItems(artists);
			}

			notifyDataSetChanged();
		}

	}

	private SearchTask searchTask;

	/**
	 * Fills its own three lists in the background and hands them to the adapter on completion;
	 * search creates a new task each time, and the adapter keeps the lists after the task ends.
	 */
	class SearchTask extends PriorityTask {

		private final List<Song> songs = new ArrayList<>();
		private final List<Album> albums = new ArrayList<>();
		private final List<Artist> artists = new ArrayList<>();

		/**
		 * Held weakly so a pending search does not keep the Context alive; doSearch returns null
		 * once the Context is gone.
		 */
		private final WeakReference<Context> contextRef;

		public SearchTask(Context context) {
			super(9);
			this.contextRef = new WeakReference<>(context);
		}

		// searches songs, then albums and artists; null means the context is gone
		// or the task was cancelled
		protected Boolean doSearch(Void... params) {
			Context context = contextRef.get();
			if (context == null)
				return null;

			// Cancellation is checked between the three queries so a cancelled search stops early
			// and returns null, which showResults ignores.
			if (isCancelled())
				return null;

			// Songs are capped at 50; a false return skips the album and artist queries and the
			// search ends as a failure.
			boolean success = MediaLibrary.searchSongs(context, searchQuery, songs, 50);
			if (isCancelled())
				return null;

			// Albums and artists are each capped at 12 from KitKat on and at 8 before it.
			int limit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 12 : 8;

			if (success) {
				success = MediaLibrary.searchAlbums(context, searchQuery, albums, limit);
			}

			if (isCancelled())
				return null;

			if (success) {
				success = MediaLibrary.searchArtists(context, searchQuery, artists, limit);
			}

			return success;
		}

		@Override
		protected Object runInBackground(Object[] params) {
			return doSearch((Void[]) params);
		}

		/**
		 * null leaves the shown results untouched, false shows an empty list with the
		 * too-many-results text, and true publishes the three lists.
		 */
		protected void showResults(Boolean success) {
			if (adapter != null && success != null) {
				if (success) {
					adapter.setResults(songs, albums, artists);
				} else {
					tooManyResults = true;
					adapter.setResults(Collections.<Song>emptyList(), Collections.<Album>emptyList(), Collections.<Artist>emptyList());
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			showResults((Boolean) result);
		}

	}

	// set a query from user
	public void setQuery(String query) {
		// Accents are removed by decomposing to NFD and deleting the combining marks, so "café"
		// becomes "cafe"; if normalizing throws, as Normalizer does on null, the exception is
		// logged and the query is used as given.
		try {
			// remove accent
			query = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		} catch (Throwable t) {
			AppLog.logException(t);
		}

		// An unchanged query, null included, does not start a new search.
		if (TextUtils.equals(query, searchQuery)) {
			return;
		}
		searchQuery = query;

		search();
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// After a configuration change the strips get the adapter's lists again and the whole list
		// is redrawn.
		if (adapter != null && albumsView != null && artistsView != null) {
			albumsView.setItems(adapter.albums);
			artistsView.setItems(adapter.artists);
			adapter.notifyDataSetChanged();
		}
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public void onSongsLoaded(SongChangedEvent event) {
		// Only the song id changes here; the stored play state is kept.
		updateState(event.song.id, playState);
	}

	@Override
	public void onPlaylistLoaded(PlayStateEvent event) {
		// Only the play state changes here; the current song id is kept.
		updateState(currentSongId, event.state);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// The strips are told when the list is hidden, through INVISIBLE or GONE. When it is shown
		// again, the rows are redrawn for the song and play state that changed meanwhile.
		if (visibility == View.INVISIBLE || visibility == View.GONE) {
			if (albumsView != null) {
				albumsView.cancelLoading();
			}

			if (artistsView != null) {
				artistsView.cancelLoading();
			}
		} else if (visibility == View.VISIBLE && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void clearQuery() {
		// An empty query makes search clear the results, and getItemCount then hides the message
		// row as well.
		searchQuery="";
		search();
	}

	// an album was deleted: mark dirty and search again
	@Override
	public void onAlbumDeleted(Album album) {
		// The deleted album is not removed from the lists directly; a fresh search of the same
		// query rebuilds every section.
		setDirty(true);
		search();
	}

	// an artist was deleted: mark dirty and search again
	@Override
	public void onArtistDeleted(Artist artist) {
		setDirty(true);
		search();
	}

	// shows the "no result" or "too many results" message
	class MessageViewHolder extends ViewHolder {
		private TextView messageView;

		public MessageViewHolder(TextView view) {
			super(view);
			this.messageView = view;
		}

		public void setMessage(String message) {
			if (messageView != null) {
				messageView.setText(message);
			}
		}
	}
}
