/*
 * Shows the device's playlists in a list where each row opens the playlist on tap and offers a
 * popup menu to play, copy into another playlist, queue, rename or delete it. The adapter field is
 * shared state: null means no list has been delivered yet, and both loading paths create it once
 * and afterwards only replace its items. The first load runs synchronously in onResume when
 * AppUtils.isActivityAllowed permits; later refreshes go through onFinished, which cancels any
 * unfinished load and starts a background task on the serial executor. Rename, delete and
 * add-to-playlist actions call onFinished afterwards so counts and names stay current.
 */
package com.draravel.play.fragment;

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

import com.draravel.play.PlaylistActivity;
import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;
import com.draravel.play.view.FastScroller;
import com.draravel.play.view.RippleView;

import java.lang.ref.WeakReference;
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
import unnamed.NamePlaylistDialog;
import unnamed.PlayQueueUtils;
import unnamed.PriorityTask;
import unnamed.R;
import unnamed.RecyclerAdapterBase;
import unnamed.SongStrings;
import unnamed.ThreadPools;
import unnamed.TintedStateDrawable;
import unnamed.ViewHolderBase;

/**
 * The fragment to hold all the playlists.
 */
public class PlaylistFragment extends Fragment implements Callback {

    /**
     * The adapter to hold the view of the playlist.
     */
    class PlaylistAdapter extends RecyclerAdapterBase implements FastScroller.BubbleTextProvider {
        /**
         * The accent color.
         */
        private int accentColor;

        /**
         * Tinted once in the constructor with the secondary text color and reused for every row,
         * so binding never re-tints it.
         */
        private final Drawable placeholderIcon;

        /**
         * The secondary color.
         */
        private int secondaryColor;

        /**
         * Theme colors are resolved through getActivity, so the adapter must only be built while
         * the fragment is attached.
         */
        public PlaylistAdapter(List<Playlist> playlists) {
            super(R.layout.playlist, playlists);

            this.accentColor = AppUtils.getThemeAttrData(getActivity(), R.attr.colorAccent);
            this.secondaryColor = AppUtils.getThemeAttrData(getActivity(), android.R.attr.textColorSecondary);
            placeholderIcon = AppUtils.tintDrawable(getActivity(), R.drawable.ve_playlist_mini, secondaryColor);
        }

        @Override
        protected ViewHolderBase createHolder(View v) {
            // Delegates to createViewHolder, whose narrower return type gives direct access to the
            // PlaylistViewHolder fields.
            return createViewHolder(v);
        }

        protected PlaylistViewHolder createViewHolder(View v) {
            return new PlaylistViewHolder(v);
        }

        @Override
        protected void bindItem(ViewHolderBase holder, Object item) {
            // The base adapter passes items as Object; the casts assume every item is a Playlist
            // and every holder came from createHolder.
            bindPlaylist((PlaylistViewHolder) holder, (Playlist) item);
        }

        /**
         * Listeners are created anew on each bind because holders are recycled; replacing them
         * keeps a reused row from acting on the playlist it showed before.
         */
        protected void bindPlaylist(PlaylistViewHolder holder, Playlist playlist) {
            holder.iconView.setImageDrawable(placeholderIcon);
            holder.titleView.setText(playlist.name);
            holder.subtitleView.setText(SongStrings.songCountText(getResources(), playlist.songCount));

            // The menu icon is rebuilt on every bind from the secondary and accent theme colors.
            holder.menuButton.setImageDrawable(new TintedStateDrawable(AppUtils.getDrawableSafe(getActivity(), R.drawable.ic_more_24dp), secondaryColor, accentColor));

            holder.rippleView.setOnClickListener(new PlaylistClickListener(playlist));

            // One listener serves tap and long press on the menu button and long press on the
            // whole row, so all three open the same popup.
            PlaylistMenuListener listener = new PlaylistFragment.PlaylistMenuListener(playlist, holder.menuButton);
            holder.menuButton.setOnClickListener(listener);
            holder.menuButton.setOnLongClickListener(listener);

            holder.rippleView.setOnLongClickListener(listener);
        }

        @Override
        public String getBubbleText(int position) {
            // Bubble shows the first character of the name, e.g. "Road Trip" gives "R"; a missing
            // item or empty name yields null.
            Playlist playlist = (Playlist) getItem(position);
            return playlist != null && !TextUtils.isEmpty(playlist.name) ? Character.toString(playlist.name.charAt(0)) : null;
        }

    }

    /**
     * Open the playlist activity when clicked.
     */
    class PlaylistClickListener implements View.OnClickListener {
        /**
         * Captured at bind time and sent to PlaylistActivity as the "playlist" extra.
         */
        private final Playlist playlist;

        public PlaylistClickListener(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public void onClick(View v) {
            // A click can arrive after the fragment is detached, when getActivity returns null and
            // no Intent can be built.
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), PlaylistActivity.class);
                intent.putExtra("playlist", playlist);
                startActivity(intent);
            }
        }
    }

    /**
     * The listener for the playlist related menu.
     */
    class PlaylistMenuListener implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

        /**
         * Held weakly so the listener does not keep a removed row view alive.
         */
        private final WeakReference<View> anchorView;
        private final Playlist playlist;

        private PlaylistMenuListener(Playlist playlist, View anchor) {
            this.playlist = playlist;
            this.anchorView = new WeakReference<View>(anchor);
        }

        @Override
        public void onClick(View v) {
            try {
                // Anchors the popup on the menu button while it is still reachable, even when the
                // long press came from the row; otherwise the clicked view is used.
                if (anchorView.get() != null) {
                    v = anchorView.get();
                }

                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.inflate(R.menu.playlist_menu);

                menu.setOnMenuItemClickListener(this);

                menu.show();
            } catch (Throwable t) {
                // Any failure building or showing the popup is logged and swallowed, so the tap
                // does nothing instead of crashing.
                AppLog.logException(t);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            onClick(v);
            // Returning true consumes the long press so no click follows it.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();

            // Play, add-to-playlist and add-to-queue each load the playlist's songs on the serial
            // executor and act in onSongsLoaded; rename and delete work on the playlist id
            // directly.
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
            }
            else if (id == R.id.add2playlist) {
                new MediaLoaders.PlaylistSongLoader(getActivity(), playlist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // An empty playlist opens no dialog; when the dialog reports a change,
                        // onFinished reloads this list so song counts update.
                        if (getActivity() != null && songs.size() > 0) {
                            AddToPlaylistDialog dialog = new AddToPlaylistDialog(PlaylistFragment.this.getActivity(), songs, playlist.name);
                            dialog.setListener(new AddToPlaylistDialog.OnPlaylistChangedListener() {
                                @Override
                                public void onPlaylistChanged() {
                                    onFinished();
                                }
                            });
                            dialog.show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.serialExecutor);
            }
            else if (id == R.id.add2queue) {
                new MediaLoaders.PlaylistSongLoader(getActivity(), playlist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The toast counts the songs loaded, e.g. 12 songs builds the text for 12,
                        // and appears only when addToQueue returns true.
                        int size = songs.size();
                        if (PlayQueueUtils.addToQueue(getActivity(), songs)) {
                            Toast.makeText(getActivity(), SongStrings.addSongToQueueText(getResources(), size), Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.serialExecutor);
            }
            else if (id == R.id.rename) {
                if (getActivity() != null) {
                    // The dialog is prefilled with the current name.
                    final NamePlaylistDialog dialog = new NamePlaylistDialog(getActivity(), R.string.rename, getString(R.string.playlist_message), playlist.name, true);

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() != null) {
                                // The dialog passed to the callback is the NamePlaylistDialog
                                // itself, so the cast reads the entered name; the list is reloaded
                                // after renaming.
                                String newName = ((NamePlaylistDialog) dialog).getText();
                                MediaLibrary.renamePlaylist(getActivity().getContentResolver(), playlist.id, newName);
                                PlaylistFragment.this.onFinished();
                            }
                        }
                    });

                    // A null listener makes Cancel simply dismiss the dialog.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);

                    dialog.show();
                }
            }
            else if (id == R.id.delete) {
                if (getActivity() != null) {
                    // The confirmation text includes the playlist name through the
                    // delete_playlist_confirm format string.
                    MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.delete_confirm), getString(R.string.delete_playlist_confirm, playlist.name));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() != null) {
                                // Deletes by id, then reloads so the row disappears.
                                MediaLibrary.deletePlaylist(getActivity().getContentResolver(), playlist.id);
                                PlaylistFragment.this.onFinished();
                            }
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);

                    dialog.show();
                }

            }
            // Every item, recognised or not, is reported as handled.
            return true;
        }

    }

    /**
     * The view holder class.
     */
    class PlaylistViewHolder extends ViewHolderBase {
        /**
         * Filled in by bindViews; they stay null until it has run.
         */
        public ImageView iconView;
        public ImageView menuButton;
        public RippleView rippleView;
        public TextView titleView;
        public TextView subtitleView;

        private PlaylistViewHolder(View v) {
            super(v);
        }

        @Override
        protected void bindViews(View v) {
            rippleView = (RippleView) v.findViewById(R.id.ripple);
            iconView = (ImageView) v.findViewById(R.id.icon);
            menuButton = (ImageView) v.findViewById(R.id.button);
            titleView = (TextView) v.findViewById(R.id.text1);
            subtitleView = (TextView) v.findViewById(R.id.text2);
        }
    }

    /**
     * Null until the first list is delivered; this decides between synchronous and background
     * loading and picks the task priority.
     */
    private PlaylistAdapter adapter;
    /**
     * The latest refresh task, kept so the next refresh can cancel it if it has not finished.
     */
    private AsyncTask<Void, Void, List<Playlist>> loadTask;

    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Update if the empty view should be shown.
     */
    private void updateEmptyView() {
        // The empty message appears only once an adapter exists with zero items, so it stays
        // hidden before the first load.
        emptyView.setVisibility(adapter == null || adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recycler, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));

        emptyView = (TextView) v.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_playlists);

        FastScroller fastScroller = (FastScroller) v.findViewById(R.id.fast_scroller);
        // The fast scroller is tied to the same RecyclerView that later receives the adapter.
        fastScroller.setRecyclerView(recyclerView);

        return v;
    }

    @Override
    public void onFinished() {
        // Cancels an unfinished earlier refresh so only the newest query can deliver results.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        // Priority 10 is used for the first load and 11 for refreshes of an existing list.
        final int priority = adapter == null ? 10 : 11;

        loadTask = new PriorityTask<Void, Void, List<Playlist>>(priority) {
            @Override
            protected List<Playlist> runInBackground(Void... params) {
                // Runs off the main thread, where the fragment may already be detached.
                if (getActivity() != null) {
                    List<Playlist> playlists = MediaLibrary.queryPlaylists(getActivity().getContentResolver());

                    // Only deliver the result when the playlists have changed
                    if (adapter == null || !MediaComparators.playlistsEqual(playlists, adapter.getItems())) {
                        return playlists;
                    }
                }

                // Null stands for "detached or unchanged", which deliverPlaylists treats as
                // nothing to do.
                return null;
            }

            @Override
            protected void onPostExecute(List<Playlist> result) {
                deliverPlaylists(result);
            }

            protected void deliverPlaylists(List<Playlist> result) {
                // Delivery is skipped when the activity is gone or finishing or the fragment is no
                // longer added.
                if (result != null && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    try {
                        if (adapter == null) {
                            // Without a view the result is dropped and the adapter stays null, so
                            // the next onResume loads again.
                            if (recyclerView != null) {
                                // The playlist count is reported to EventTracker only while that
                                // event is not yet tracked.
                                if (!EventTracker.isTracked("playlist size")) {
                                    EventTracker.track("media", "playlist size", Integer.toString(result.size()));
                                }
                                adapter = new PlaylistAdapter(result);
                                recyclerView.setAdapter(adapter);
                                updateEmptyView();
                            }
                        }
                        else {
                            // A refresh swaps in the new list and redraws every row.
                            adapter.setItems(result);
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        }
                    } catch (Throwable t) {
                        // Failures while building or updating the list are logged instead of
                        // crashing.
                        AppLog.logException(t);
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
        // Refreshes whenever the page becomes visible, but only after the first load; that load is
        // left to onResume.
        if (isVisibleToUser && adapter != null) onFinished();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null) {
            if (adapter == null) {
                // When allowed, the first query runs on the main thread so the list is filled
                // before the view is shown; otherwise it falls back to the background task.
                if (AppUtils.isActivityAllowed(this)) {
                    if (AppLog.debugEnabled) {
                        AppLog.logInfo("Sync loading fragment: " + getClass().getSimpleName());
                    }
                    List<Playlist> result = MediaLibrary.queryPlaylists(getActivity().getContentResolver());

                    if (!EventTracker.isTracked("playlist size")) {
                        EventTracker.track("media", "playlist size", Integer.toString(result.size()));
                    }
                    adapter = new PlaylistAdapter(result);
                    recyclerView.setAdapter(adapter);
                    updateEmptyView();
                }
                else {
                    onFinished();
                }
            }
            else {
                // Later resumes refresh in the background; the comparison in onFinished means
                // unchanged playlists cause no rebind.
                if (AppUtils.isActivityAllowed(this)) {
                    onFinished();
                }
            }
        }
    }
}
