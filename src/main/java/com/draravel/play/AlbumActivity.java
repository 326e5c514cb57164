/*
 * Shows the tracks of one album in a detail screen. setupContent reads the album from the intent
 * and installs a SongAdapter whose row 0 is the header. onFinished loads songs in the background,
 * sorted by the "albumSort" preference, and onSongsLoaded swaps the shared songs list and then
 * refreshes the count text, the fab and the adapter. The sort submenu writes that preference and
 * reloads through onFinished. Tag editing returns an updated album through request code 103. The
 * songs field is read directly by the adapter and its item binder, so replacing it shows up only
 * after a notify call.
 */
package com.draravel.play;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.MediaLoaders;
import unnamed.MediaComparators;
import unnamed.SongViewHolder;
import unnamed.ThreadPools;
import unnamed.SongStrings;
import unnamed.AppRater;
import unnamed.SongViewHolder2;
import unnamed.SongItemBinder;
import unnamed.MediaLibrary;
import unnamed.R;
import unnamed.QueueController;
import unnamed.PlayQueueUtils;
import unnamed.PlaybackState;

public class AlbumActivity extends DetailActivity {

    /**
     * Replaced by onActivityResult after tag editing; when the intent carries no album,
     * setupContent finishes the activity before the adapter is created.
     */
    private Album album;
    /**
     * Starts as an empty list and is replaced only by a non-null load result; the adapter, the
     * binder and hasSongs all read this field rather than a copy.
     */
    private List<Song> songs;
    private SongAdapter adapter;
    /**
     * Holds the latest load so it can be cancelled before the next one starts.
     */
    private AsyncTask<Void, Void, List<Song>> loadTask;
    /**
     * Stays false until the first non-null load result; it decides between showFab and
     * updateFabVisibility, hides the empty view and gates the redraw in closeDrawerIfOpen.
     */
    private boolean songsLoaded;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        // Returning here skips the adapter setup, so adapter stays null; onSongsLoaded and
        // closeDrawerIfOpen check for that.
        album = getIntent().getParcelableExtra("album");
        if (album == null) {
            finish();
            return;
        }

        // initialize data fields
        songs = Collections.emptyList();

        // setup adapter
        inflateHeader(recyclerView);
        adapter = new SongAdapter();
        recyclerView.setAdapter(adapter);

    }

    @Override
    protected boolean hasSongs() {
        return songs != null && songs.size() > 0;
    }

    @Override
    protected void shuffle() {
        // Works on a copy so the shuffle does not reorder the list the adapter is showing.
        List<Song> copiedSongs = new ArrayList<Song>(
                adapter.getSongs());
        final QueueController controller = getPlayer();
        if (copiedSongs.size() > 0 && controller != null) {
            // Queue ids are set in album order before the copy is shuffled; the shuffled copy is
            // then queued from index 0.
            controller.setQueueIds(PlayQueueUtils.toIds(copiedSongs));
            Collections.shuffle(copiedSongs);
            controller.setQueueFrom(copiedSongs, 0, true);
            AppRater.showRatePromptIfNeeded(this);
        }
    }

    @Override
    public void onFinished() {
        // An unfinished older load is cancelled so its result cannot land after a newer one; a
        // cancelled AsyncTask does not run onPostExecute.
        if (loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        loadTask = new AsyncTask<Void, Void, List<Song>>() {

            @Override
            protected List<Song> doInBackground(Void... params) {

                return loadAlbumSongs(params);
            }

            @Override
            protected void onPostExecute(List<Song> result) {
                onSongsLoaded(result);
            }

        };
        // The serial executor runs loads one after another rather than in parallel.
        loadTask.executeOnExecutor(ThreadPools.serialExecutor);

    }

    @Override
    protected String getTitleText() {
        return album == null ? "" : album.name;
    }

    @Override
    protected boolean bindHeader() {
        // Reports whether a cached cover was shown at once; the asynchronous load path returns
        // false even if the image arrives later.
        boolean hasCover;
        if (isShowArtwork()) {
            Bitmap coverBmp = imageLoader.getAlbumBitmap(album, true);
            if (coverBmp != null) {
                imageView.setImageBitmap(coverBmp);
                hasCover = true;
            } else {
                imageLoader.loadAlbum(
                        album,
                        null,
                        imageView,
                        R.drawable.img_album, true, false);
                hasCover = false;
            }
        } else {
            imageView.setImageResource(R.drawable.img_album);
            hasCover = false;
        }
        categoryTitle.setText(getString(R.string.tracks));
        text1.setText(album.name);
        text2.setText(album.artist);
        // The first count comes from the album metadata; onSongsLoaded overwrites it with the size
        // of the loaded list.
        text3.setText(SongStrings.songCountText(getResources(), album.songCount));
        return hasCover;
    }

    @Override
    protected void refreshArtwork() {
        super.refreshArtwork();

        if (album != null && imageView != null) {
            imageLoader.loadAlbum(album, null, imageView,
                    R.drawable.img_album, true, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 103 is the request code that onOptionsItemSelected uses to start TagAlbumActivity.
        if (requestCode == 103 && resultCode == RESULT_OK && data != null) {
            Album album = data.getParcelableExtra("album");
            if (album != null) {
                // The intent extra is updated too, so a later read of getIntent in setupContent
                // sees the edited album rather than the old one.
                this.album = album;
                // update the intent
                getIntent().putExtra("album", this.album);

                // update display
                imageLoader.loadAlbum(album, null, imageView,
                        R.drawable.img_album, true, false);
                text1.setText(album.name);
                text2.setText(album.artist);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.sort_menu, menu);
        MenuItem sortItem = menu.findItem(R.id.menu_sort);
        MenuItemCompat.setActionProvider(sortItem, new ActionProvider(this) {

            @Override
            public void onPrepareSubMenu(SubMenu subMenu) {
                // Clear existing items
                subMenu.clear();
                // The items are rebuilt each time the submenu is prepared, so the checked mark
                // always follows the stored preference.
                MenuItem defaultItem = subMenu.add(Menu.NONE,
                        R.id.sort_default, 0,
                        R.string.default_value);
                MenuItem trackItem = subMenu.add(
                        Menu.NONE,
                        R.id.sort_track,
                        0,
                        getString(R.string.track_uppercase)
                                + " #");
                MenuItem alphaItem = subMenu.add(Menu.NONE,
                        R.id.sort_alpha, 0,
                        R.string.sort_alpha);

                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int sort;
                        if (item.getItemId() == R.id.sort_alpha) {
                            // Sort codes are 0 for default, 1 for track number and 2 for
                            // alphabetical; they are stored under "albumSort" and passed to
                            // querySongsByAlbum.
                            sort = 2;
                        } else if (item.getItemId() == R.id.sort_track) {
                            sort = 1;
                        } else {
                            sort = 0;
                        }

                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(AlbumActivity.this);
                        int oldSort = preferences
                                .getInt("albumSort", 0);
                        // A reload runs only when the choice differs from the stored one; picking
                        // the current sort again does nothing beyond returning true.
                        if (oldSort != sort) {
                            preferences
                                    .edit()
                                    .putInt("albumSort", sort)
                                    .apply();
                            onFinished();
                        }

                        return true;
                    }
                };

                defaultItem.setOnMenuItemClickListener(listener);
                trackItem.setOnMenuItemClickListener(listener);
                alphaItem.setOnMenuItemClickListener(listener);
                // The exclusive checkable group lets only one of the three items show as checked.
                subMenu.setGroupCheckable(Menu.NONE, true, true);
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(AlbumActivity.this);
                int sort = preferences.getInt(
                        "albumSort", 0);
                // Any stored value other than 1 or 2, including the default 0, checks the default
                // item.
                switch (sort) {
                    case 1:
                        trackItem.setChecked(true);
                        break;
                    case 2:
                        alphaItem.setChecked(true);
                        break;
                    default:
                        defaultItem.setChecked(true);
                }

            }

            @Override
            public View onCreateActionView() {
                // With no action view and hasSubMenu true, the menu item opens the sort submenu.
                return null;
            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }
        });

        // Both overflow items are handled in onOptionsItemSelected below.
        menu.add(Menu.NONE, R.id.menu_artist, 0,
                R.string.artist_uppercase).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, R.id.menu_edit_tag, 0,
                R.string.edit_tags_uppercase).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_edit_tag) {
            handled = true;
            if (album != null) {
                Intent intent = new Intent(AlbumActivity.this,
                        TagAlbumActivity.class);
                intent.putExtra("album", album);
                // The edited album comes back in onActivityResult under the same "album" key.
                startActivityForResult(intent, 103);
            }
        } else if (item.getItemId() == R.id.menu_artist) {
            handled = true;

            if (album != null) {
                // Looks up the artist by the album's artistId in the background; ArtistActivity
                // opens only when onArtistLoaded gets a non-null artist.
                new MediaLoaders.ArtistLoader(AlbumActivity.this, album.artistId,
                        9) {

                    @Override
                    protected void onArtistLoaded(Artist artist) {
                        if (artist != null) {
                            Intent intent = new Intent(AlbumActivity.this,
                                    ArtistActivity.class);
                            intent.putExtra("artist", artist);
                            startActivity(intent);
                        }

                    }
                }.executeOnExecutor(ThreadPools.serialExecutor);
            }
        }

        // Items not matched above fall through to the superclass.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Runs in doInBackground. It returns null when the queried list equals the current songs,
     * which tells onSongsLoaded to skip the redraw. An empty query result never counts as
     * unchanged, so it always replaces the current list.
     */
    private List<Song> loadAlbumSongs(Void... params) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(AlbumActivity.this);
        int sort = sp.getInt("albumSort", 0);
        List<Song> newSongs = MediaLibrary
                .querySongsByAlbum(AlbumActivity.this,
                        album, sort);
        // Check whether the song list has been changed
        boolean unchanged = !newSongs.isEmpty()
                && MediaComparators.songsEqual(newSongs, songs);

        return unchanged ? null : newSongs;
    }

    /**
     * A null argument means the list did not change, so nothing is updated.
     */
    private void onSongsLoaded(List<Song> loadedSongs) {
        if (loadedSongs != null) {
            songs = loadedSongs;
            if (text3 != null) {
                text3.setText(SongStrings.songCountText(getResources(), songs.size()));
            }
            // first time update
            if (!songsLoaded) {
                songsLoaded = true;
                // The first load shows the fab; later loads only update its visibility, since the
                // list may have become empty.
                showFab();
            } else {
                updateFabVisibility();
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getTransitionName() {
        return album == null ? null : "shared_album_cover_" + album.id;
    }

    @Override
    protected void closeDrawerIfOpen() {
        // Redraws every row, but only after the first load has finished.
        if (adapter != null && songsLoaded)
            adapter.notifyDataSetChanged();

    }

    /**
     * Row 0 is the header and song i sits at row i + 1; with no songs, row 1 is the empty view.
     */
    class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final SongItemBinder actionHelper = new SongItemBinder(
                AlbumActivity.this) {

            @Override
            protected List<Song> getSongs() {
                return songs;
            }

            @Override
            protected boolean isSelected(Song song) {
                // A row counts as selected when its song is the playing id and playback is not
                // stopped, so a paused song stays marked.
                return playingId == song.id
                        && playState != PlaybackState.STATE_STOPPED;
            }

            @Override
            protected void onSongRemoved(Song song) {
                int index = songs.indexOf(song);
                if (index != -1) {
                    songs.remove(index);
                    text3.setText(SongStrings.songCountText(getResources(), songs.size()));
                    if (songs.size() > 0) {
                        // The + 1 skips the header row, e.g. removing songs[2] notifies row 3.
                        // Removing the last song uses notifyDataSetChanged instead, because row 1
                        // changes from a song to the empty view while the count stays at 2, which
                        // an item-removal notice cannot describe.
                        notifyItemRemoved(index + 1);
                    } else {
                        notifyDataSetChanged();
                    }
                    updateFabVisibility();
                }
            }

            @Override
            protected boolean canOpenAlbum() {
                return false;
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

        public SongAdapter() {

        }

        // header row plus the songs, or plus the empty view
        @Override
        public int getItemCount() {
            // E.g. 0 songs gives 2 rows (header and empty view) and 5 songs gives 6 rows.
            return songs.size() == 0 ? 2 : songs.size() + 1;
        }

        private void bindSong(SongViewHolder2 holder, Song song) {
            actionHelper.bindSong(holder, song);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SongViewHolder2) {
                bindSong((SongViewHolder2) holder, getSong(position));
            } else if (holder instanceof SongViewHolder) {
                SongViewHolder songHolder = (SongViewHolder) holder;
                // The empty view is created with code 3; it stays invisible until the first load
                // so the no-songs text does not show while loading.
                if (songHolder.position == 3) {
                    holder.itemView.setVisibility(songsLoaded ? View.VISIBLE
                            : View.INVISIBLE);
                }
            }

        }

        // 1: header, 2: song, 3: empty view
        @Override
        public int getItemViewType(int position) {
            // These codes match the ones handled in onCreateViewHolder and passed to
            // SongViewHolder there.
            if (position == 0)
                return 1;
            else if (position == 1 && songs.size() == 0)
                return 3;
            else
                return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case 1:
                    // The header row wraps the existing contentView instead of inflating a new
                    // layout.
                    holder = new SongViewHolder(contentView, 1);
                    break;
                case 2:
                    holder = new SongViewHolder2(inflater.inflate(R.layout.song,
                            parent, false));
                    break;
                case 3:
                    TextView emptyView = (TextView) inflater.inflate(
                            R.layout.empty_view, parent, false);
                    emptyView
                            .setText(R.string.no_songs_album);
                    holder = new SongViewHolder(emptyView, 3);
                    break;
                default:
                    // Any code other than 1, 2 or 3 yields a null holder.
                    holder = null;

            }

            return holder;
        }

        public List<Song> getSongs() {
            return songs;
        }

        Song getSong(int position) {
            // Removes the header offset; positions outside the list return null, e.g. position 0
            // becomes -1 and returns null.
            position--;
            return songs != null && position < songs.size() && position >= 0 ? songs
                    .get(position) : null;
        }

    }

}
