/*
 * Shows the user's smart playlists and regular playlists in one RecyclerView: smart playlists
 * first, then a divider row, then regular playlists. Both lists are fields that are filled in two
 * ways. onResume queries them synchronously the first time the view exists. onFinished reloads
 * them in the background on the shared serial executor, and it is also used after a rename, delete
 * or add-to-playlist. PlaylistAdapter reads the two lists directly, so they are changed only on
 * the main thread before the adapter is created or notified. Row taps open the playlist screen,
 * and the menu button or a long press opens an action popup.
 */
package com.draravel.play.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.PlaylistActivity;
import com.draravel.play.SmartPlaylistActivity;
import com.draravel.play.model.Playlist;
import com.draravel.play.model.SmartPlaylist;
import com.draravel.play.model.Song;
import com.draravel.play.view.FastScroller;
import com.draravel.play.view.RippleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.Fragment;
import unnamed.AddToPlaylistDialog;
import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.EventTracker;
import unnamed.MediaComparators;
import unnamed.MediaLibrary;
import unnamed.MediaLoaders;
import unnamed.MessageDialog;
import unnamed.MusicLibraryQuery;
import unnamed.NamePlaylistDialog;
import unnamed.PlayQueueUtils;
import unnamed.PlayerDatabaseHelper;
import unnamed.PriorityTask;
import unnamed.R;
import unnamed.SongStrings;
import unnamed.SongViewHolder;
import unnamed.TintedStateDrawable;
import unnamed.ThreadPools;
import unnamed.ViewHolderBase;

/**
 * A fragment that lists the smart playlists and the regular playlists, separated by a divider.
 *
 */
public class SmartPlaylistFragment extends Fragment implements Callback {
    /**
     * Stays null until the first successful load; several methods use that null to tell a first
     * load from a refresh.
     */
    private PlaylistAdapter adapter;

    /**
     * Opened in onCreate and closed in onDestroy; passed to the smart playlist query on each load.
     */
    private SQLiteOpenHelper dbHelper;

    private LayoutInflater inflater;

    /**
     * Both lists are cleared and refilled in place rather than replaced, because the adapter reads
     * these same instances.
     */
    private final List<Playlist> smartPlaylists = new ArrayList<Playlist>();
    private final List<Playlist> playlists = new ArrayList<Playlist>();

    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * With no adapter yet the empty view stays hidden, so the "no playlists" text appears only
     * after a load has produced zero rows.
     */
    private void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_playlists);
        // When the view is recreated but the fragment survived, the existing adapter is reattached
        // instead of waiting for a reload.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            updateEmptyView();
        }
        ((FastScroller) view.findViewById(R.id.fast_scroller)).setRecyclerView(recyclerView);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new PlayerDatabaseHelper(getActivity());
        inflater = LayoutInflater.from(getActivity());
    }

    /**
     * Kept so a newer reload can cancel one that has not finished yet.
     */
    private AsyncTask<Void, Void, Pair<List<Playlist>, List<Playlist>>> loadTask;

    @Override
    public void onFinished() {
        // A pending older reload is cancelled so only the newest result is applied.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        // The task priority differs between the first load (no adapter) and a refresh.
        loadTask = new PriorityTask<Void, Void, Pair<List<Playlist>, List<Playlist>>>(adapter == null ? 10 : 11) {
            protected Pair<List<Playlist>, List<Playlist>> runInBackground(Void... args) {
                Pair<List<Playlist>, List<Playlist>> result = null;

                // The fragment may be detached by the time this runs on the worker thread; the
                // result then stays null and onPostExecute does nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    List<Playlist> smartPlaylist = MusicLibraryQuery.querySmartPlaylists(activity, dbHelper);
                    List<Playlist> playlists = MediaLibrary.queryPlaylists(activity.getContentResolver());

                    // First load: both lists are returned in full.
                    if (adapter == null) {
                        result = new Pair<>(smartPlaylist, playlists);
                    } else {

                        // a null part of the result means the list is unchanged
                        if (MediaComparators.playlistsEqual(playlists, SmartPlaylistFragment.this.playlists)) {
                            playlists = null;
                        }

                        if (MediaComparators.playlistsEqual(smartPlaylist, smartPlaylists)) {
                            smartPlaylist = null;
                        }
                        result = new Pair<>(smartPlaylist, playlists);
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Pair<List<Playlist>, List<Playlist>> result) {
                // Results are dropped if the fragment has left its activity or the activity is
                // finishing, since the views and resources may be gone.
                if (result != null && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    try {
                        if (result.first != null) {
                            smartPlaylists.clear();
                            smartPlaylists.addAll(result.first);
                        }

                        if (result.second != null) {
                            playlists.clear();
                            playlists.addAll(result.second);
                        }

                        // First load creates the adapter only if the view exists; otherwise the
                        // lists are filled and the adapter is built later by onResume.
                        if (adapter == null) {
                            if (recyclerView != null) {
                                // The size event is sent only once, under its "playlist size" key,
                                // whichever load path runs first.
                                if (!EventTracker.isTracked("playlist size")) {
                                    EventTracker.track("media", "playlist size", Integer.toString(playlists.size()));
                                }

                                adapter = new PlaylistAdapter();
                                recyclerView.setAdapter(adapter);

                                updateEmptyView();
                            }
                        } else {
                            // A full notify is used because either list may have changed, and each
                            // change shifts the divider and the positions of all regular
                            // playlists.
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        }

                    } catch (Throwable t) {
                        AppLog.logException(t);
                    }
                }
            }
        };
        // The serial executor runs reloads one at a time in the order they were submitted.
        loadTask.executeOnExecutor(ThreadPools.serialExecutor);

        if (AppLog.debugEnabled) {
            AppLog.logInfo("Async loading fragment: " + getClass().getSimpleName());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes when the page becomes visible again, but only after the first load has created
        // the adapter.
        if (isVisibleToUser && adapter != null) {
            onFinished();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing loads until onCreateView has set recyclerView.
        if (recyclerView != null) {
            if (adapter == null) {
                // If the activity check passes, the first load runs synchronously on the main
                // thread so the list is filled before the first draw; otherwise it falls back to
                // the background load.
                if (AppUtils.isActivityAllowed(this)) {
                    if (AppLog.debugEnabled) {
                        AppLog.logInfo("Sync loading fragment: " + getClass().getSimpleName());
                    }

                    // Clearing first keeps a repeated first load from doubling the entries.
                    smartPlaylists.clear();
                    playlists.clear();

                    // These locals shadow the fields; the fields are filled from them just below.
                    List<Playlist> smartPlaylists = MusicLibraryQuery.querySmartPlaylists(getActivity(), dbHelper);
                    List<Playlist> playlists = MediaLibrary.queryPlaylists(getActivity().getContentResolver());

                    this.smartPlaylists.addAll(smartPlaylists);
                    this.playlists.addAll(playlists);

                    if (!EventTracker.isTracked("playlist size")) {
                        EventTracker.track("media", "playlist size", Integer.toString(playlists.size()));
                    }

                    adapter = new PlaylistAdapter();
                    recyclerView.setAdapter(adapter);

                    updateEmptyView();
                } else {
                    onFinished();
                }
            } else if (AppUtils.isActivityAllowed(this)) {
                onFinished();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes the database helper that every smart playlist query used.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Holds the views of one playlist row; the divider row uses a different holder.
     */
    class PlaylistViewHolder extends ViewHolderBase {

        public RippleView rippleView;
        public ImageView icon;
        public ImageView menuButton;
        public TextView title;
        public TextView subtitle;

        private PlaylistViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bindViews(View parent) {
            rippleView = (RippleView) parent.findViewById(R.id.ripple);
            icon = (ImageView) parent.findViewById(R.id.icon);
            menuButton = (ImageView) parent.findViewById(R.id.button);
            title = (TextView) parent.findViewById(R.id.text1);
            subtitle = (TextView) parent.findViewById(R.id.text2);
        }
    }

    /**
     * Opens SmartPlaylistActivity for a smart playlist and PlaylistActivity for any other, passing
     * the playlist as the "playlist" extra.
     */
    class PlaylistClickListener implements View.OnClickListener {

        private final Playlist playlist;

        public PlaylistClickListener(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public void onClick(View v) {
            // A click can arrive after the fragment is detached; nothing starts then.
            if (getActivity() != null) {
                if (playlist instanceof SmartPlaylist) {
                    Intent intent = new Intent(getActivity(), SmartPlaylistActivity.class);
                    intent.putExtra("playlist", playlist);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), PlaylistActivity.class);
                    intent.putExtra("playlist", playlist);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * One instance per bound row handles the menu button click, its long press and the row long
     * press, and the chosen popup action.
     */
    class PlaylistMenuListener implements View.OnClickListener, View.OnLongClickListener,
            PopupMenu.OnMenuItemClickListener {

        private final Playlist playlist;
        /**
         * A weak reference to the row's menu button, so the listener does not keep the view alive.
         */
        private final WeakReference<View> viewRef;

        private PlaylistMenuListener(Playlist playlist, View view) {
            this.playlist = playlist;
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onClick(View v) {
            try {
                // The popup is anchored to the menu button while it still exists, even when the
                // long press came from the row itself; otherwise the clicked view is used.
                if (viewRef.get() != null) {
                    v = viewRef.get();
                }

                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.inflate(R.menu.playlist_menu);
                popup.setOnMenuItemClickListener(this);

                Menu menu = popup.getMenu();

                // Smart playlists get no rename or delete items; the play and add actions stay
                // visible.
                if (playlist instanceof SmartPlaylist) {
                    if (menu != null) {
                        MenuItem item = menu.findItem(R.id.rename);
                        if (item != null) {
                            item.setVisible(false);
                        }

                        item = menu.findItem(R.id.delete);
                        if (item != null) {
                            item.setVisible(false);
                        }
                    }
                }

                popup.show();
            } catch (Throwable t) {
                AppLog.logException(t);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press so no normal click follows it.
            onClick(v);
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            // Each action that needs songs loads them first with PlaylistSongLoader on the serial
            // executor, then acts in onSongsLoaded.
            if (id == R.id.play) {
                new MediaLoaders.PlaylistSongLoader(getActivity(), playlist, 9) {

                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The rate prompt is considered only when playback actually started.
                        if (PlayQueueUtils.playSongFrom(getActivity(), songs, null)) {
                            AppRater.showRatePromptIfNeeded(getActivity());
                        }
                    }
                }.executeOnExecutor(ThreadPools.serialExecutor);
            } else if (id == R.id.add2playlist) {
                new MediaLoaders.PlaylistSongLoader(getActivity(), playlist, 9) {

                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // An empty playlist opens no dialog.
                        if (getActivity() != null && songs.size() > 0) {
                            AddToPlaylistDialog dialog = new AddToPlaylistDialog(getActivity(), songs,
                                    PlaylistMenuListener.this.playlist.name);
                            dialog.setListener(new AddToPlaylistDialog.OnPlaylistChangedListener() {

                                @Override
                                public void onPlaylistChanged() {
                                    // A change made through the dialog can alter song counts, so
                                    // the list is reloaded.
                                    SmartPlaylistFragment.this.onFinished();
                                }
                            });

                            dialog.show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.serialExecutor);
            } else if (id == R.id.add2queue) {
                new MediaLoaders.PlaylistSongLoader(getActivity(), playlist, 9) {

                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The count of loaded songs is used for the toast text.
                        int count = songs.size();

                        // The toast appears only when adding to the queue succeeded.
                        if (PlayQueueUtils.addToQueue(getActivity(), songs)) {
                            Toast.makeText(getActivity(), SongStrings.addSongToQueueText(getResources(), count),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.serialExecutor);
            } else if (id == R.id.rename) {
                // The rename dialog starts with the current name in its field.
                if (getActivity() != null) {
                    NamePlaylistDialog namePlaylistDialog = new NamePlaylistDialog(getActivity(), R.string.rename,
                            getString(R.string.playlist_message), playlist.name, true);

                    namePlaylistDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getActivity() != null) {
                                        String name = ((NamePlaylistDialog) dialog).getText();
                                        // The playlist is renamed by its id, then the list is
                                        // reloaded so the row shows the new name.
                                        MediaLibrary.renamePlaylist(getActivity().getContentResolver(),
                                                playlist.id, name);
                                        SmartPlaylistFragment.this.onFinished();
                                    }
                                }
                            });

                    // Cancel has no listener and only closes the dialog.
                    namePlaylistDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            (DialogInterface.OnClickListener) null);

                    namePlaylistDialog.show();
                }
            } else if (id == R.id.delete) {
                // Deletion happens only after the user confirms; the message includes the playlist
                // name.
                if (getActivity() != null) {
                    MessageDialog deleteConfirmDialog = new MessageDialog(getActivity(),
                            getString(R.string.delete_confirm), getString(R.string.delete_playlist_confirm,
                    playlist.name));

                    deleteConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getActivity() != null) {
                                        // After the delete the list is reloaded so the row
                                        // disappears.
                                        MediaLibrary.deletePlaylist(getActivity().getContentResolver(),
                                                playlist.id);
                                        SmartPlaylistFragment.this.onFinished();
                                    }
                                }
                            });

                    deleteConfirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            (DialogInterface.OnClickListener) null);
                    deleteConfirmDialog.show();
                }
            }

            // Every item is reported as handled, including ids not matched above.
            return true;
        }
    }

    /**
     * Positions map to rows as smart playlists, then one divider, then regular playlists; the
     * divider exists only when both lists are non-empty.
     */
    class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements FastScroller.BubbleTextProvider {

        /**
         * The theme colors are read once, when the adapter is built with the current activity.
         */
        private int accentColor = AppUtils.getThemeAttrData(getActivity(), R.attr.colorAccent);
        private int secondaryTextColor = AppUtils.getThemeAttrData(getActivity(),
                android.R.attr.textColorSecondary);

        /**
         * One tinted drawable is shared by all rows.
         */
        private final Drawable miniIcon = AppUtils.tintDrawable(getActivity(),
                R.drawable.ve_playlist_mini, secondaryTextColor);

        public PlaylistAdapter() {
        }

        @Override
        public int getItemCount() {
            // With 3 smart and 5 regular playlists this gives 3 + 5 + 1 = 9 rows, counting the
            // divider; if either list is empty there is no divider and the count is the other
            // list's size.
            return smartPlaylists.isEmpty() ? playlists.size() : playlists.isEmpty() ? smartPlaylists.size()
                    : smartPlaylists.size() + playlists.size() + 1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
            // The divider holder is skipped, so it gets no binding.
            if (viewHolder instanceof PlaylistViewHolder) {
                PlaylistViewHolder holder = (PlaylistViewHolder) viewHolder;
                Playlist pl = getPlaylistAt(i);
                // A null here means the position has no playlist, so the row is left unbound.
                if (pl != null) {

                    holder.icon.setImageDrawable(miniIcon);

                    holder.title.setText(pl.name);
                    holder.subtitle.setText(SongStrings.songCountText(getResources(), pl.songCount));

                    holder.menuButton.setImageDrawable(new TintedStateDrawable(AppUtils.getDrawableSafe(
                            getActivity(), R.drawable.ic_more_24dp), secondaryTextColor, accentColor));

                    // Listeners are set again on each bind because the holder is reused for other
                    // playlists.
                    holder.rippleView.setOnClickListener(new PlaylistClickListener(pl));

                    PlaylistMenuListener menuListener = new PlaylistMenuListener(pl, holder.menuButton);

                    holder.menuButton.setOnClickListener(menuListener);
                    holder.menuButton.setOnLongClickListener(menuListener);
                    // A long press anywhere on the row opens the same popup as the menu button.
                    holder.rippleView.setOnLongClickListener(menuListener);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With no smart playlists every position is type 3 and there is no divider.
            if (!smartPlaylists.isEmpty()) {
                int smartPlaylistCount = smartPlaylists.size();
                if (position < smartPlaylistCount) {
                    return 1;
                }

                // With 3 smart playlists, positions 0 to 2 are type 1, position 3 is the divider
                // (type 2) and later positions are type 3.
                if (position == smartPlaylistCount) {
                    return 2;
                }
            }

            return 3;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {
                case 1:
                case 3:
                    // Smart playlist rows and regular playlist rows share one layout; only the
                    // divider uses its own.
                    return new PlaylistViewHolder(inflater.inflate(R.layout.playlist, parent, false));
                case 2:
                    return new SongViewHolder(inflater.inflate(R.layout.list_divider, parent, false), 2);
                default:
                    return null;
            }
        }

        /**
         * Returns null for the divider position and for any index out of range.
         */
        Playlist getPlaylistAt(int index) {
            int smartPlaylistCount = smartPlaylists.size();

            if (smartPlaylistCount == 0) {
                if (index < playlists.size()) {
                    return playlists.get(index);
                }
            } else {
                // smart playlists
                if (index < smartPlaylistCount) {
                    return smartPlaylists.get(index);
                }

                // regular playlists, after the divider
                if (index > smartPlaylistCount) {
                    // With 3 smart playlists, index 4 maps to 4 - 3 - 1 = 0, the first regular
                    // playlist; index 3 is the divider.
                    int playlistIndex = index - smartPlaylistCount - 1;
                    if (playlistIndex >= 0 && playlistIndex < playlists.size()) {
                        return playlists.get(playlistIndex);
                    }
                }
            }

            return null;
        }

        @Override
        public String getBubbleText(int index) {
            // The fast-scroll bubble shows the first character of the playlist name, and nothing
            // for the divider or an empty name.
            Playlist pl = getPlaylistAt(index);
            if (pl != null && !TextUtils.isEmpty(pl.name)) {
                return Character.toString(pl.name.charAt(0));
            }
            return null;
        }
    }
}
