/*
 * Shows the songs of one smart playlist as a list under a header: favorites, recently played, most
 * played or newly added, chosen by playlist.type 0 to 3. setupContent reads the playlist from the
 * intent and installs an adapter over an empty list. onFinished then loads the songs in the
 * background on the serial executor, and applySongs stores the result in songs and updates the
 * header count, the floating button and the adapter. The adapter and its SongItemBinder read that
 * same songs list. Removals made through a row's menu therefore change what the adapter shows, and
 * the header count is rewritten after each one.
 */
package com.draravel.play;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draravel.play.model.SmartPlaylist;
import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppRater;
import unnamed.AppUtils;
import unnamed.FavoritesDao;
import unnamed.MusicLibraryQuery;
import unnamed.PlaybackState;
import unnamed.PlayQueueUtils;
import unnamed.QueueController;
import unnamed.R;
import unnamed.MediaComparators;
import unnamed.SongItemBinder;
import unnamed.SongStrings;
import unnamed.SongViewHolder;
import unnamed.SongViewHolder2;
import unnamed.ThreadPools;

public class SmartPlaylistActivity extends DetailActivity {

    /**
     * Read from the "playlist" intent extra; its type selects the query in loadSongs, the empty
     * message, the remove menu entry and how a removal is stored.
     */
    private SmartPlaylist playlist;
    /**
     * Shared by the activity, the adapter and the binder. It starts as an immutable empty list and
     * is replaced only by lists built in loadSongs, which are ArrayLists, so in-place removal
     * works once a load has been applied.
     */
    private List<Song> songs;
    private SongListAdapter adapter;
    /**
     * Kept so that a load still running can be cancelled before a new one is started.
     */
    private AsyncTask<Void, Void, List<Song>> loadTask;
    /**
     * Stays false until the first load result is applied; it decides between showFab and
     * updateFabVisibility, keeps the empty row invisible and blocks refreshes in
     * closeDrawerIfOpen.
     */
    private boolean loaded;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        playlist = getIntent().getParcelableExtra("playlist");
        // Without a playlist none of the queries or header texts can be built, so the activity
        // closes before any adapter is created.
        if (playlist == null) {
            finish();
            return;
        }

        // Lets getItemCount and hasSongs work before the first load completes; an empty list gives
        // the header plus a hidden empty row.
        songs = Collections.emptyList();
        inflateHeader(recyclerView);
        adapter = new SongListAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onFinished() {
        // Cancelling an unfinished earlier load means its stale result is not delivered after the
        // newer one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... params) {
                List<Song> list = loadSongs(params);
                // Returning null makes applySongs skip the update when songsEqual reports that the
                // new list matches the shown one. An empty result is always passed on, so the
                // empty state is still applied on the first load.
                if (!list.isEmpty() && MediaComparators.songsEqual(list, songs)) {
                    return null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Song> list) {
                applySongs(list);
            }

        };
        // The serial executor runs queued loads one at a time.
        loadTask.executeOnExecutor(ThreadPools.serialExecutor);
    }

    /**
     * Load songs of current smart playlist from local library.
     */
    protected List<Song> loadSongs(Void... params) {
        List<Song> result = new ArrayList<>();
        // Type 3 is queried through the content resolver alone; any type outside 0 to 3 leaves the
        // result empty.
        switch (playlist.type) {
            case 0:
                result.addAll(FavoritesDao.getFavoriteSongs(getContentResolver(), getDatabaseHelper()));
                break;
            case 1:
                result.addAll(MusicLibraryQuery.queryRecentlyPlayedSongs(getContentResolver(), getDatabaseHelper()));
                break;
            case 2:
                result.addAll(MusicLibraryQuery.queryMostPlayedSongs(getContentResolver(), getDatabaseHelper()));
                break;
            case 3:
                result.addAll(MusicLibraryQuery.queryNewlyAddedSongs(getContentResolver()));
        }

        return result;
    }

    /**
     * Apply the loaded song list to UI elements.
     */
    protected void applySongs(List<Song> result) {
        // Null means the loaded songs match the current ones (see onFinished), so nothing is
        // redrawn.
        if (result == null) {
            return;
        }

        songs = result;

        // Overwrites the count that bindHeader took from playlist.count with the number of songs
        // actually loaded.
        if (text2 != null) {
            text2.setText(SongStrings.songCountText(getResources(), songs.size()));
        }

        if (!loaded) {
            loaded = true;
            showFab();
        } else {
            updateFabVisibility();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean hasSongs() {
        // False both before any load and after every song has been removed.
        return songs != null && songs.size() > 0;
    }

    @Override
    protected void shuffle() {
        // Copies the adapter's list so that shuffling does not reorder the songs shown on screen.
        // Queue ids are set in display order, then the shuffled copy is passed to setQueueFrom
        // starting at index 0.
        List<Song> currentList = new ArrayList<>(adapter.getSongs());
        QueueController player = getPlayer();
        if (currentList.size() > 0 && player != null) {
            player.setQueueIds(PlayQueueUtils.toIds(currentList));
            Collections.shuffle(currentList);
            player.setQueueFrom(currentList, 0, true);

            // The rating prompt is reached only when something was actually queued.
            AppRater.showRatePromptIfNeeded(this);
        }
    }

    @Override
    protected String getTitleText() {
        // Covers the case where setupContent found no playlist and finished early.
        return playlist == null ? "" : playlist.name;
    }

    @Override
    protected boolean bindHeader() {
        Drawable drawable = AppUtils.tintDrawable(this, R.drawable.ve_playlist, AppUtils.getThemeAttrData(this, R.attr.lightTextSecondary));
        imageView.setImageDrawable(drawable);

        categoryTitle.setText(getString(R.string.tracks));
        text1.setText(getTitleText());
        // The songs are not loaded yet, so the stored playlist count is shown until applySongs
        // replaces it.
        text2.setText(SongStrings.songCountText(getResources(), playlist.songCount));
        text3.setText("");

        return false;
    }

    @Override
    protected String getTransitionName() {
        // Built from the playlist name, e.g. "shared_playlist_image_smart_Favorites" for a
        // playlist named Favorites.
        return "shared_playlist_image_smart_" + playlist.name;
    }

    @Override
    protected void closeDrawerIfOpen() {
        // Rows are only redrawn once a load has been applied.
        if (adapter != null && loaded) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.content_header_mini;
    }

    /**
     * Position 0 is always the header (view type 1). The songs follow as type 2 rows, or a single
     * type 3 empty-message row sits at position 1 when there are none.
     */
    class SongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Supplies the song list, the row menu, the highlighting and the removal handling that
         * bindSong uses for every song row.
         */
        private final SongItemBinder menu = new SongItemBinder(SmartPlaylistActivity.this) {

            @Override
            protected List<Song> getSongs() {
                return songs;
            }

            @Override
            protected void onPrepareMenu(Menu menu) {
                // Only the favorites playlist offers the remove entry in the row menu.
                if (playlist != null && playlist.type == 0) {
                    menu.add(0, R.id.menu_remove_playlist, 0, R.string.remove_from_playlist);
                }
            }

            @Override
            protected void onMenuItemClick(MenuItem item, Song song) {
                if (item.getItemId() == R.id.menu_remove_playlist) {
                    onSongRemoved(song);
                }
            }

            @Override
            protected boolean isSelected(Song song) {
                // A row is highlighted when its song id equals playingId and playback is not
                // stopped, so a paused song stays marked.
                return playingId == song.id && playState != PlaybackState.STATE_STOPPED;
            }

            @Override
            protected void onSongRemoved(Song song) {
                // Stored removal needs a path: type 0 deletes the favorite by path, and types 1
                // and 2 delete play history. Type 3 has no store here, so its songs are only
                // dropped from the shown list.
                if (playlist != null && song != null && !TextUtils.isEmpty(song.path)) {
                    if (playlist.type == 0) {
                        FavoritesDao.removeFavorite(getDatabaseHelper(), song.path);
                    } else if (playlist.type == 2 ||
                            playlist.type == 1) {

                        MusicLibraryQuery.removePlayHistory(getDatabaseHelper(), song);
                    }
                }

                int position = songs.indexOf(song);
                // A song not found in the list (-1) leaves the list, the count and the FAB
                // unchanged.
                if (position != -1) {
                    songs.remove(position);

                    text2.setText(SongStrings.songCountText(getResources(), songs.size()));

                    // When the last song goes, position 1 changes from a song row to the empty
                    // row, so the whole adapter is refreshed rather than one row.
                    if (songs.size() > 0) {
                        // The header takes the first adapter position
                        SongListAdapter.this.notifyItemRemoved(position + 1);
                    } else {
                        SongListAdapter.this.notifyDataSetChanged();
                    }

                    updateFabVisibility();
                }
            }

            @Override
            protected boolean isPlaying() {
                return PlaybackState.isPlayingOrBuffering(playState);
            }
        };

        private void bindSongView(SongViewHolder2 holder, Song song) {
            menu.bindSong(holder, song);
        }

        private int getEmptyMessageRes() {
            int resId;
            // Recently and most played share one message; unknown types fall back to the generic
            // playlist message.
            switch (playlist.type) {
                case 0:
                    resId = R.string.no_songs_favorites;
                    break;
                case 1:
                case 2:
                    resId = R.string.no_history;
                    break;
                case 3:
                    resId = R.string.no_newly_added;
                    break;
                default:
                    resId = R.string.no_songs_playlist;
            }
            return resId;
        }

        @Override
        public int getItemCount() {
            // E.g. 0 songs gives 2 rows (header plus empty message), and 5 songs give 6 rows.
            return songs.size() == 0 ? 2 : songs.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SongViewHolder2) {
                bindSongView((SongViewHolder2) holder, getSongAt(position));
            } else if (holder instanceof SongViewHolder) {
                SongViewHolder VHOLD = (SongViewHolder) holder;
                // The empty row stays invisible until the first load is applied, so its message
                // does not show while songs are still loading.
                switch (VHOLD.position) {
                    case 3:
                        VHOLD.itemView.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
                        break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0: {
                    return 1;
                }
                case 1: {
                    // When songs is not empty, case 1 falls through to the default, so position 1
                    // is an ordinary song row.
                    if (songs.size() == 0) {
                        return 3;
                    }
                }
                default: {
                    return 2;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1: {
                    // The header wraps the existing contentView rather than inflating a new
                    // layout.
                    holder = new SongViewHolder(contentView, 1);
                    break;
                }
                case 2: {
                    holder = new SongViewHolder2(inflater.inflate(R.layout.song, parent, false));
                    break;
                }
                case 3: {
                    TextView text = (TextView) inflater.inflate(R.layout.empty_view, parent, false);
                    // The message is set once when the view is created; it depends only on
                    // playlist.type, which does not change.
                    text.setText(getEmptyMessageRes());
                    holder = new SongViewHolder(text, 3);
                    break;
                }
            }
            return holder;
        }

        public List<Song> getSongs() {
            return songs;
        }

        Song getSongAt(int position) {
            // Shifts past the header: adapter position 3 maps to song index 2. Position 0 gives
            // -1, and positions past the end also return null.
            position--;
            return (songs != null && position < songs.size() && position >= 0) ? songs.get(position) : null;
        }
    }
}
