/*
 * Shows the songs under one folder, which arrives as the "folder" extra. The header is built from
 * that folder's stored metadata, and onFinished then loads the real song list on a serial
 * background executor. A load result replaces the list only when it differs, and then updates the
 * count, the button and the adapter. The adapter puts the shared header in row 0, followed by
 * songs or a placeholder. The sort menu stores "folderSort" and reloads. This screen never uses
 * the shared-element transition, because bindHeader returns false.
 */
package com.draravel.play;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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

import com.draravel.play.model.Folder;
import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppRater;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.PlaybackState;
import unnamed.PlayQueueUtils;
import unnamed.QueueController;
import unnamed.MediaComparators;
import unnamed.MediaLibrary;
import unnamed.SongItemBinder;
import unnamed.SongStrings;
import unnamed.SongViewHolder;
import unnamed.SongViewHolder2;
import unnamed.ThreadPools;

public class FolderActivity extends DetailActivity {

    private Folder folder;
    private SongAdapter adapter;
    private List<Song> songs;
    /**
     * Stays true until the first load result is applied. Until then it hides the placeholder, it
     * makes that first result call showFab, and it stops closeDrawerIfOpen from refreshing.
     */
    private boolean loadingVisible = true;

    private AsyncTask<Void, Void, List<Song>> loadTask;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        Intent intent = getIntent();
        folder = intent.getParcelableExtra("folder");
        if (folder == null) {
            // Without a folder the screen closes, and neither the header nor the adapter is
            // created.
            finish();
        } else {

            // Starting from an empty list lets the adapter count rows before the first load
            // finishes.
            songs = Collections.emptyList();

            // inflate the header
            inflateHeader(recyclerView);

            adapter = new SongAdapter();
            recyclerView.setAdapter(adapter);

        }
    }

    @Override
    public void onFinished() {
        // An unfinished earlier load is cancelled, and a cancelled AsyncTask skips onPostExecute,
        // so only the newest load applies its result.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, List<Song>>() {

            @Override
            protected List<Song> doInBackground(Void... params) {
                List<Song> temp = MediaLibrary.querySongsByFolder(FolderActivity.this, folder, false);
                // A non-empty result equal to the current list returns null, so the UI is left
                // alone. An empty result is always applied, so a folder with no songs still ends
                // the loading state and shows the placeholder.
                if (!temp.isEmpty() && MediaComparators.songsEqual(temp, songs)) {
                    return null;
                }

                return temp;
            }

            @Override
            protected void onPostExecute(List<Song> result) {
                if (result != null) {
                    songs = result;

                    if (text3 != null) {
                        text3.setText(SongStrings.songCountText(getResources(), songs.size()));
                    }

                    // The first applied result animates the button in through showFab. Later
                    // results only set its visibility.
                    if (loadingVisible) {
                        // to make correct fab appearance
                        loadingVisible = false;
                        showFab();
                    } else {
                        updateFabVisibility();
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        };

        // The serial executor runs loads one at a time, in the order they were started.
        loadTask.executeOnExecutor(ThreadPools.serialExecutor);
    }

    @Override
    protected boolean hasSongs() {
        return songs != null && songs.size() > 0;
    }

    @Override
    protected void shuffle() {
        // Works on a copy. The queue ids are set in list order, then the shuffled copy is queued
        // from its first song, so the displayed list keeps its order.
        List<Song> list = new ArrayList<>(adapter.getSongList());
        QueueController player = getPlayer();
        if (list.size() > 0 && player != null) {
            player.setQueueIds(PlayQueueUtils.toIds(list));
            Collections.shuffle(list);
            player.setQueueFrom(list, 0, true);

            AppRater.showRatePromptIfNeeded(FolderActivity.this);
        }
    }

    @Override
    protected String getTitleText() {
        return folder == null ? "" : folder.name;
    }

    @Override
    protected boolean bindHeader() {
        int color = AppUtils.getThemeAttrData(this, R.attr.lightTextSecondary);
        Drawable drawable = AppUtils.tintDrawable(this, R.drawable.ve_folder, color);
        imageView.setImageDrawable(drawable);
        // set category title
        categoryTitle.setText(getString(R.string.tracks));
        text1.setText(folder.name);
        text2.setText(folder.getPath());
        text3.setText(SongStrings.songCountText(getResources(), folder.songCount));

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.sort_menu, menu);
        MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_sort), new ActionProvider(FolderActivity.this) {
            @Override
            public void onPrepareSubMenu(SubMenu menu) {
                menu.clear();
                MenuItem item1 = menu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
                MenuItem item2 = menu.add(0, R.id.sort_album, 0, R.string.album_uppercase);
                MenuItem item3 = menu.add(0, R.id.sort_artist, 0, R.string.artist_uppercase);
                MenuItem item4 = menu.add(0, R.id.sort_date, 0, R.string.date_added);

                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Maps the items to stored values album 1, artist 2 and date 3. Anything
                        // else is stored as 0.
                        int sort;
                        if (item.getItemId() == R.id.sort_album) {
                            sort = 1;
                        } else if (item.getItemId() == R.id.sort_artist) {
                            sort = 2;
                        } else if (item.getItemId() == R.id.sort_date) {
                            sort = 3;
                        } else {
                            sort = 0;
                        }

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FolderActivity.this);
                        // The preference is written and songs reloaded only when the choice
                        // changed, so picking the current sort does nothing.
                        if (settings.getInt("folderSort", 0) != sort) {
                            settings.edit().putInt("folderSort", sort).apply();

                            FolderActivity.this.onFinished();
                        }

                        return true;
                    }
                };

                item1.setOnMenuItemClickListener(listener);
                item2.setOnMenuItemClickListener(listener);
                item3.setOnMenuItemClickListener(listener);
                item4.setOnMenuItemClickListener(listener);

                // The group is exclusively checkable, and the item matching the stored sort is
                // checked, with any unknown value falling back to alphabetical.
                menu.setGroupCheckable(0, true, true);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FolderActivity.this);
                int selected = settings.getInt("folderSort", 0);

                switch (selected) {
                    case 1:
                        item2.setChecked(true);
                        break;
                    case 2:
                        item3.setChecked(true);
                        break;
                    case 3:
                        item4.setChecked(true);
                        break;
                    default:
                        item1.setChecked(true);
                        break;
                }
            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public View onCreateActionView() {
                // No action view is supplied, so the item acts only through its submenu.
                return null;
            }
        });

        return true;
    }

    @Override
    protected String getTransitionName() {
        // The name is unique per folder. For example, id 42 gives "shared_folder_image_42".
        return folder == null ? null : "shared_folder_image_"
                + folder.id;
    }

    @Override
    protected void closeDrawerIfOpen() {
        if (adapter != null && !loadingVisible) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.content_header_mini;
    }

    /**
     * Row 0 is always the header, so song positions are shifted by one.
     */
    class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final SongItemBinder songListHelper;

        public SongAdapter() {
            songListHelper = new SongItemBinder(FolderActivity.this) {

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
                    // The removed song's row sits at index + 1 because of the header. When the
                    // last song goes, a full refresh replaces the rows with the placeholder.
                    int index = songs.indexOf(song);
                    if (index != -1) {
                        songs.remove(index);

                        text3.setText(SongStrings.songCountText(FolderActivity.this.getResources(), songs.size()));
                        if (songs.size() > 0) {
                            SongAdapter.this.notifyItemRemoved(index + 1);
                        } else {
                            // update to song placeholder view
                            SongAdapter.this.notifyDataSetChanged();
                        }

                        updateFabVisibility();
                    }
                }

                @Override
                protected boolean isPlaying() {
                    return PlaybackState.isPlayingOrBuffering(playState);
                }
            };
        }

        private void bindSongView(SongViewHolder2 holder, Song song) {
            songListHelper.bindSong(holder, song);
        }

        @Override
        public int getItemCount() {
            // Always one header row, plus the songs or a single placeholder. Zero songs gives 2
            // rows and 5 songs give 6.
            return songs.size() == 0 ? 2 : songs.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SongViewHolder2) {
                Song song = getSong(position);
                bindSongView((SongViewHolder2) holder, song);
            } else if (holder instanceof SongViewHolder && ((SongViewHolder) holder).position == 3) {
                // show the empty view only after loading finished
                holder.itemView.setVisibility(loadingVisible ? View.INVISIBLE : View.VISIBLE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header, type 3 is the placeholder (only at row 1 when there are no
            // songs), and type 2 is a song.
            if (position == 0) {
                return 1;
            } else if (position == 1 && songs.size() == 0) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1:
                    // content view
                    holder = new SongViewHolder(contentView, 1);
                    break;
                case 2:
                    View v = inflater.inflate(R.layout.song, parent, false);
                    holder = new SongViewHolder2(v);
                    break;
                case 3:
                    // song placeholder view
                    TextView text = (TextView) inflater.inflate(R.layout.empty_view, parent, false);
                    // set custom text here
                    text.setText(R.string.no_songs_folder);
                    holder = new SongViewHolder(text, 3);
                    break;

            }

            return holder;
        }

        public List<Song> getSongList() {
            return songs;
        }

        /**
         * Converts a position to a list index. Returns null for the header row, for out-of-range
         * positions and for a null list.
         */
        Song getSong(int position) {
            int index = position - 1;
            return songs != null && index < songs.size() && index >= 0 ? songs.get(index) : null;
        }
    }
}
