/*
 * Shows one artist's albums and songs in a single RecyclerView below a shared header, and reloads
 * both lists whenever the content may have changed. setupContent reads the artist from the
 * launching intent, seeds empty lists and builds the adapter; onFinished then queries the media
 * library on a serial background executor. Each completed load replaces the albums and songs
 * fields on the main thread, updates the header counts, album strip and play button, and refreshes
 * the adapter. The sort submenu stores its choice in the shared "artistSort" preference and
 * triggers a reload, and the tag editor's result replaces the artist in place.
 */
package com.draravel.play;

import unnamed.R;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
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
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;
import com.draravel.play.view.AlbumsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.MediaComparators;
import unnamed.MediaLibrary;
import unnamed.PlaybackState;
import unnamed.PlayQueueUtils;
import unnamed.QueueController;
import unnamed.SongItemBinder;
import unnamed.SongStrings;
import unnamed.SongViewHolder;
import unnamed.SongViewHolder2;
import unnamed.AppRater;
import unnamed.ThreadPools;

public class ArtistActivity extends DetailActivity {

    /**
     * Replaced as a whole by each applied load result, never edited in place; starts as an empty
     * list so the adapter can size itself before the first load.
     */
    private List<Album> albums;

    private Artist artist;

    /**
     * False until the first load result is applied; it keeps the empty hint invisible and decides
     * between showFab and updateFabVisibility.
     */
    private boolean loaded;

    private AlbumsView albumsView;

    private ArtistAdapter adapter;

    private List<Song> songs;

    /**
     * The most recent load, kept so that a new onFinished call can cancel it while it is still
     * pending or running.
     */
    private AsyncTask<Void, Void, Pair<List<Album>, List<Song>>> loadTask;

    /**
     * Lays out rows as header, then, only when albums exist, the album strip and a "tracks" title,
     * then one row per song, or a single empty hint when there are neither albums nor songs.
     */
    class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Number of rows before the first song: 3 with albums (header, album strip, title),
         * otherwise 1 (header only); getSongAt subtracts it from the adapter position.
         */
        private int sectionOffset;

        public ArtistAdapter() {
            updateSectionOffset();
        }

        private void bindSong(SongViewHolder2 holder, Song song) {
            songController.bindSong(holder, song);
        }

        private void updateSectionOffset() {
            //there is a header and sub title is present when albums exist
            sectionOffset = albums.size() > 0 ? 3 : 1;
        }

        @Override
        public int getItemCount() {
            // if empty, plus 1 to display the empty hint.
            int emptyHint = albums.size() == 0 && songs.size() == 0 ? 1 : 0;
            // Example: 2 albums and 4 songs give 3 + 4 = 7 rows; no albums and no songs give 1 + 0
            // + 1 = 2 rows, the header and the empty hint.
            return sectionOffset + songs.size() + emptyHint;
        }

        @Override
        public int getItemViewType(int position) {
            // View types: 1 header, 2 album strip, 3 tracks title, 4 song row, 5 empty hint;
            // onCreateViewHolder builds one holder for each type.
            if (position == 0) {
                return 1;
            } else if (albums.size() > 0) {
                // albums view and tracks title, then the songs
                if (position == 1) {
                    return 2;
                } else if (position == 2) {
                    return 3;
                } else {
                    return 4;
                }
            } else {
                //no albums: show the empty view when there are no songs
                if (songs.size() == 0) {
                    // Position 1 is the empty hint only when the artist also has no songs; with
                    // songs but no albums every row after the header is a song.
                    return 5;
                }else {
                    return 4;
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SongViewHolder2) {
                bindSong((SongViewHolder2) holder, getSongAt(position));
            } else if (holder instanceof SongViewHolder) {
                // A SongViewHolder whose position field is 5 has its visibility tied to loaded, so
                // it stays hidden until a load result has been applied.
                if (((SongViewHolder) holder).position == 5) {
                    // hidden until the content has loaded
                    holder.itemView.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case 1:
                    // The header reuses the activity's existing contentView rather than inflating
                    // a new one, and the album strip likewise reuses albumsView.
                    holder = new SongViewHolder(contentView, 1);
                    break;
                case 2:
                    holder = new SongViewHolder(albumsView, 2);
                    break;
                case 3:
                    View titleView = inflater.inflate(R.layout.category, parent, false);
                    ((TextView) titleView.findViewById(R.id.category_title)).setText(getString(R.string.tracks));
                    holder = new SongViewHolder(titleView, 3);
                    break;
                case 4:
                    View convertView = inflater.inflate(R.layout.song, parent, false);
                    holder = new SongViewHolder2(convertView);
                    break;
                case 5:
                    TextView emptyView = (TextView) inflater.inflate(R.layout.empty_view, parent, false);
                    emptyView.setText(R.string.no_songs_artist);
                    holder = new SongViewHolder(emptyView, 5);
                    break;
                default:
                    break;
            }
            // Returns null for any view type outside 1 to 5, which getItemViewType never produces.
            return holder;
        }

        /**
         * Supplies the song rows' behaviour: a song counts as selected when it is the playing id
         * and playback is not stopped, and removing a song reloads the whole screen through
         * onFinished.
         */
        private final SongItemBinder songController = new SongItemBinder(ArtistActivity.this) {

            @Override
            protected List<Song> getSongs() {
                return songs;
            }

            @Override
            protected boolean isSelected(Song song) {
                return playingId == song.id && playState != PlaybackState.STATE_STOPPED;
            }

            @Override
            protected void onSongRemoved(Song song) {
                onFinished();
            }

            @Override
            protected boolean isPlaying() {
                return PlaybackState.isPlayingOrBuffering(playState);
            }

            @Override
            protected boolean canOpenArtist() {
                return false;
            }

            @Override
            protected boolean canEditTag() {
                return true;
            }
        };

        public List<Song> getSongs() {
            return songs;
        }

        public void refresh() {
            // The offset is recomputed before notifying, because a load can switch the album list
            // between empty and non-empty and shift every song row by two.
            updateSectionOffset();
            notifyDataSetChanged();
        }

        Song getSongAt(int position) {
            // Example with albums present: position 3 gives offset 0, the first song; position 2
            // gives -1 and so null, because it is the title row.
            int offset = position - sectionOffset;
            if (songs != null && offset < songs.size() && offset >= 0) {
                return songs.get(offset);
            } else {
                return null;
            }
        }

    }

    /**
     * The strip hides the artist item because every album shown belongs to this artist, and
     * deleting an album reloads the screen through onFinished.
     */
    private void initAlbumsView() {
        albumsView = new AlbumsView(this, albums);
        albumsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //do not show artist
        albumsView.setArtistItemVisible(false);

        albumsView.setOnAlbumDeleteListener(new AlbumsView.OnAlbumDeleteListener() {
            @Override
            public void onAlbumDeleted(Album album) {
                onFinished();
            }
        });
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        // Without an artist there is nothing to query, so the activity closes and skips the rest
        // of the setup.
        artist = getIntent().getParcelableExtra("artist");
        if (artist == null) {
            finish();
            return;
        }

        // These must be set before ArtistAdapter is built, because its constructor calls
        // updateSectionOffset, which reads albums.size().
        albums = Collections.emptyList();
        songs = Collections.emptyList();

        inflateHeader(recyclerView);

        initAlbumsView();

        adapter = new ArtistAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onFinished() {
        // Cancelling the pending load and using a serial executor means loads run one after
        // another, and a newer request supersedes a queued older one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, Pair<List<Album>, List<Song>>>() {

            // orders albums by the first appearance of their songs, then appends the rest
            private List<Album> mergeAlbums(List<Album> returnedAlbums, List<Song> orderedSongs) {
                // Zero or one album needs no reordering, so the input list is returned unchanged.
                if (returnedAlbums.size() <= 1) {
                    return returnedAlbums;
                }
                Map<Long, Album> ordered = new LinkedHashMap<>();
                LongSparseArray<Album> sources = new LongSparseArray<>();
                for (Album album : returnedAlbums) {
                    sources.put(album.id, album);
                }

                // Example: albums 1, 2 and 3 with songs on albums 2, 2 and 1 give the order 2, 1;
                // removing each matched album from sources leaves only album 3 to be appended
                // afterwards.
                for (Song song : orderedSongs) {
                    if (!ordered.containsKey(song.albumId)) {
                        Album album = sources.get(song.albumId);
                        if (album != null) {
                            ordered.put(album.id, album);
                            sources.remove(album.id);
                        }
                    }
                }

                List<Album> result = new ArrayList<>(ordered.values());

                // Whatever is left in sources has no song in the list; valueAt walks the sparse
                // array in ascending id order, so these albums are appended by id.
                int size = sources.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        Album album = sources.valueAt(i);
                        if (album != null && !result.contains(album)) {
                            result.add(album);
                        }
                    }
                }

                return result;
            }

            protected Pair<List<Album>, List<Song>> loadData(Void... params) {
                // Runs on the background thread; both queries block until the media library
                // answers.
                List<Album> returnedAlbums = MediaLibrary.queryAlbumsByArtist(ArtistActivity.this, artist);
                List<Song> returnedSongs = MediaLibrary.querySongsByArtist(ArtistActivity.this, artist);

                // An artist with nothing still gets a non-null pair, so applyResult runs and sets
                // loaded, which shows the empty hint.
                if (returnedAlbums.isEmpty() && returnedSongs.isEmpty()) {
                    return new Pair<>(returnedAlbums, returnedSongs);
                }

                int sort = PreferenceManager.getDefaultSharedPreferences(ArtistActivity.this).getInt("artistSort", 0);
                // The value 2 is what the "date added" menu item stores; only that choice reorders
                // albums to follow the song order.
                if (sort == 2) {
                    returnedAlbums = mergeAlbums(returnedAlbums, returnedSongs);
                }

                // return null when nothing has changed
                if (!MediaComparators.songsEqual(returnedSongs, songs) || !MediaComparators.albumsEqual(returnedAlbums, albums)) {
                    return new Pair<>(returnedAlbums, returnedSongs);
                } else {
                    // let frontend to ignore this event
                    return null;
                }
            }

            protected void applyResult(Pair<List<Album>, List<Song>> result) {
                if (result != null) {
                    // A null result means the data matched what is shown, so nothing is touched
                    // and no redraw happens.
                    albums = result.first;
                    songs = result.second;

                    if (text2 != null) {
                        // These counts replace the artist's stored counts that bindHeader showed
                        // before the load.
                        text2.setText(SongStrings.albumCountText(getResources(), albums.size()));
                    }
                    if (text3 != null) {
                        text3.setText(SongStrings.songCountText(getResources(), songs.size()));
                    }

                    if (albumsView != null) {
                        albumsView.setItems(albums);
                    }

                    categoryTitle.setText((albums.size() > 0) ? getString(R.string.albums) : getString(R.string.tracks));

                    // The first applied result shows the play button; later results only adjust
                    // its visibility, for example after the last song is removed.
                    if (!loaded) {
                        loaded = true;
                        showFab();
                    } else {
                        updateFabVisibility();
                    }

                    if (adapter != null) {
                        adapter.refresh();
                    }
                }
            }

            @Override
            protected Pair<List<Album>, List<Song>> doInBackground(Void... params) {
                return loadData(params);
            }

            @Override
            protected void onPostExecute(Pair<List<Album>, List<Song>> result) {
                applyResult(result);
            }
        };
        loadTask.executeOnExecutor(ThreadPools.serialExecutor);
    }

    @Override
    protected boolean hasSongs() {
        // Checks the loaded song list, so it stays false until a load with at least one song has
        // been applied.
        return songs != null && songs.size() > 0;
    }

    @Override
    protected void shuffle() {
        // Works on a copy so Collections.shuffle does not reorder the list the adapter is showing.
        List<Song> songs = new ArrayList<>(adapter.getSongs());
        QueueController controller = getPlayer();
        if (songs.size() > 0 && controller != null) {
            // shuffle playback always in shuffle mode.
            controller.setQueueIds(PlayQueueUtils.toIds(songs));
            Collections.shuffle(songs);
            controller.setQueueFrom(songs, 0, true);
            AppRater.showRatePromptIfNeeded(this);
        }
    }

    @Override
    protected String getTitleText() {
        // The stored name "<unknown>" is shown as the localized unknown-artist string; with no
        // artist the title is empty.
        return artist == null ? "" : ("<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name);
    }

    @Override
    protected boolean bindHeader() {
        boolean hasCachedImage = false;

        // Returns true only when a cached bitmap was set at once; otherwise the image is loaded
        // asynchronously with the default artist drawable as placeholder.
        if (isShowArtwork()) {
            Bitmap bitmap = imageLoader.getArtistBitmap(artist, true);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                hasCachedImage = true;
            } else {
                imageLoader.loadArtist(artist, null, imageView, R.drawable.img_artist, true, false);
            }
        } else {
            imageView.setImageResource(R.drawable.img_artist);
        }

        if (albums.size() > 0) {
            categoryTitle.setText(getString(R.string.albums));
        } else {
            categoryTitle.setText(getString(R.string.tracks));
        }

        // The counts come from the artist passed in the intent, because the album and song lists
        // are still empty when the header is first bound.
        text1.setText("<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name);
        text2.setText(SongStrings.albumCountText(getResources(), artist.albumCount));
        text3.setText(SongStrings.songCountText(getResources(), artist.songCount));

        return hasCachedImage;
    }

    @Override
    protected void refreshArtwork() {
        super.refreshArtwork();

        // images
        if (artist != null && imageView != null) {
            imageLoader.loadArtist(artist, null, imageView, R.drawable.img_artist, true, false);
        }
        if (albumsView != null && albums != null) {
            albumsView.setItems(albums);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 104 is the request code used when opening TagArtistActivity from onOptionsItemSelected.
        if (requestCode == 104) {
            if (resultCode == RESULT_OK && data != null) {
                Artist newArtist = data.getParcelableExtra("artist");
                if (newArtist != null) {
                    this.artist = newArtist;
                    // Writing the edited artist back to the intent means setupContent reads the
                    // new artist if the activity is set up again.
                    getIntent().putExtra("artist", newArtist);

                    imageLoader.loadArtist(artist, null, imageView, R.drawable.img_artist, true, false);
                    text1.setText(artist.name);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.sort_menu, menu);
        MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_sort), new ActionProvider(ArtistActivity.this) {
            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public View onCreateActionView() {
                return null;
            }

            @Override
            public void onPrepareSubMenu(SubMenu subMenu) {
                // The submenu is rebuilt each time it opens; clearing first keeps items from being
                // added twice.
                subMenu.clear();
                MenuItem albumItem = subMenu.add(0, R.id.sort_album, 0, R.string.album_uppercase);
                MenuItem alphaItem = subMenu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
                MenuItem dateItem = subMenu.add(0, R.id.sort_date, 0, R.string.date_added);
                MenuItem releaseItem = subMenu.add(0, R.id.sort_release, 0, R.string.release_date);

                int sort = PreferenceManager.getDefaultSharedPreferences(ArtistActivity.this).getInt("artistSort", 0);

                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int sort;
                        if (item.getItemId() == R.id.sort_alpha) {
                            sort = 1;
                        } else if (item.getItemId() == R.id.sort_date) {
                            sort = 2;
                        } else if (item.getItemId() == R.id.sort_release) {
                            sort = 3;
                        } else {
                            sort = 0;
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ArtistActivity.this);
                        int old_sort = prefs.getInt("artistSort", 0);
                        // The preference is written and the lists reloaded only when the choice
                        // changes, so picking the current sort does nothing.
                        if (old_sort != sort) {
                            prefs.edit().putInt("artistSort", sort).apply();
                            ArtistActivity.this.onFinished();
                        }

                        return true;
                    }
                };

                albumItem.setOnMenuItemClickListener(listener);
                alphaItem.setOnMenuItemClickListener(listener);
                dateItem.setOnMenuItemClickListener(listener);
                releaseItem.setOnMenuItemClickListener(listener);

                // Group 0 is made exclusive, so checking one sort item unchecks the others, which
                // shows them as a radio group.
                subMenu.setGroupCheckable(0, true, true);

                // Stored values map as 1 alphabetical, 2 date added, 3 release date; 0 and any
                // other value check the album item.
                switch (sort) {
                    default:
                        albumItem.setChecked(true);
                        break;
                    case 1:
                        alphaItem.setChecked(true);
                        break;
                    case 2:
                        dateItem.setChecked(true);
                        break;
                    case 3:
                        releaseItem.setChecked(true);
                        break;
                }
            }
        });

        menu.add(0, R.id.menu_edit_tag, 0, R.string.edit_tags_uppercase).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_edit_tag) {
            if (artist != null) {
                Intent intent = new Intent(this, TagArtistActivity.class);
                intent.putExtra("artist", artist);
                startActivityForResult(intent, 104);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTransitionName() {
        // Built from the artist id so it matches the shared element name of the image this screen
        // opens from; with no artist there is no transition.
        return artist == null ? null : ("shared_artist_image_" + artist.id);
    }

    @Override
    protected void closeDrawerIfOpen() {
        // Rows are redrawn only after the first load, since before that the lists are still the
        // empty placeholders.
        if (adapter != null && loaded) {
            adapter.refresh();
        }
    }

    @Override
    protected void onScrollStarted() {
        super.onScrollStarted();
        if (albumsView != null) {
            // Album artwork loading pauses while the list scrolls and resumes once scrolling
            // settles.
            albumsView.pauseLoading();
        }
    }

    @Override
    protected void onScrollSettled() {
        super.onScrollSettled();
        if (albumsView != null) {
            albumsView.resumeLoading();
        }
    }
}
