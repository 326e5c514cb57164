/*
 * Shows the device's artists in a RecyclerView, either as a card grid or as a plain list, chosen
 * by the "artistShow" preference (0 for grid, anything else for list). The first fill happens in
 * onResume, on the calling thread, when no adapter exists and AppUtils.isActivityAllowed passes;
 * otherwise onFinished queries in the background on the serial executor. That background result is
 * dropped when it equals the shown items and the layout still matches the preference. Each row
 * opens the artist on click, and also opens a popup menu whose actions first load the artist's
 * songs and then play, queue, add to a playlist, edit tags or delete them. Drags and fast scrolls
 * pause the artwork loader, and drags also block popups.
 */
package com.draravel.play.fragment;

import android.app.Activity;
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

import com.draravel.play.ArtistActivity;
import com.draravel.play.TagArtistActivity;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;
import com.draravel.play.view.FastScroller;

import java.lang.ref.WeakReference;
import java.util.List;

import android.support.v4.app.ActivityCompat;
import unnamed.AddToPlaylistDialog;
import unnamed.AppLog;
import unnamed.AppRater;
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
import unnamed.MediaComparators;
import unnamed.MediaLibrary;
import unnamed.MediaLoaders;
import android.support.v4.util.Pair;
import unnamed.PlayQueueUtils;
import unnamed.PriorityTask;
import unnamed.R;
import unnamed.RecyclerAdapterBase;
import unnamed.SongStrings;
import unnamed.ThreadPools;
import android.support.v4.app.ActivityOptionsCompat;

/**
 * onFinished, from Callback, is the reload entry point. Several methods read a null adapter as
 * "nothing shown yet" and take a first-load path instead of a refresh.
 */
public class ArtistFragment extends CardFragment implements Callback {
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Kept so applyLayout can remove the previous decoration before adding the new one; without
     * it, each layout switch would stack another spacing decoration.
     */
    private RecyclerView.ItemDecoration itemDecoration;

    private ArtworkLoader imageLoader;

    /**
     * Holds either an ArtistGridAdapter or an ArtistListAdapter; it is replaced whole when the
     * display mode changes, because the two use different holder types.
     */
    private RecyclerAdapterBase<Artist, ?> adapter;
    /**
     * The most recently scheduled reload; onFinished cancels it if it has not finished before
     * scheduling the next one.
     */
    private AsyncTask<Void, Void, List<Artist>> loadTask;

    /**
     * Snapshot of the artwork preferences taken in onCreate, compared by reloadIfPrefsChanged to
     * decide whether rows must be rebound.
     */
    private boolean showArtwork = true;
    private boolean downloadArtwork = true;

    /**
     * True from the start of a drag until the list is idle again; while it is set,
     * ArtistMenuListener ignores clicks.
     */
    private boolean scrolling = false;

    /**
     * Opens ArtistActivity for one artist. The artwork view is held weakly because the listener
     * lives on a row that RecyclerView reuses.
     */
    class ArtistClickListener implements View.OnClickListener {

        private final WeakReference<ImageView> artwork;
        private Artist artist;

        public ArtistClickListener(Artist artist, ImageView artwork) {
            this.artwork = new WeakReference<ImageView>(artwork);
            this.artist = artist;
        }

        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            // getActivity() is null once the fragment is detached; the click is then ignored.
            if (activity != null) {
                Intent intent = new Intent(activity, ArtistActivity.class);
                intent.putExtra("artist", artist);

                // The shared-element transition is used only when the loader returns a bitmap for
                // this artist and the row's ImageView still exists. The transition name is built
                // from the id, e.g. id 42 gives "shared_artist_image_42". The current orientation
                // is passed along only in this branch.
                if (imageLoader.getArtistBitmap(artist, true) != null && artwork.get() != null) {
                    intent.putExtra("orientation", getResources().getConfiguration().orientation);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair<View, String>(artwork.get(),
                            "shared_artist_image_" +
                                    artist.id));
                    ActivityCompat.startActivity(activity, intent, options.toBundle());
                } else {
                    // Without artwork, or with the view gone, the activity starts with no
                    // transition.
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * One instance is made per bound row. It serves as the click and long-click listener on the
     * more button, the long-click listener on the whole row, and the handler for the popup's item
     * choices for that artist.
     */
    class ArtistMenuListener implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        private final Artist artist;
        private final WeakReference<View> anchor;

        public ArtistMenuListener(Artist artist, View anchor) {
            this.artist = artist;
            this.anchor = new WeakReference<View>(anchor);
        }

        @Override
        public void onClick(View v) {
            // Clicks that arrive while a drag is in progress (scrolling true) are dropped. Any
            // failure while building or showing the popup is logged and swallowed.
            if (!scrolling)
                try {
                    // Fall back to the clicked view when the anchor is gone.
                    View button = anchor.get() == null ? v : anchor.get();

                    PopupMenu popup = new PopupMenu(v.getContext(), button);
                    popup.inflate(R.menu.artist_menu);
                    popup.setOnMenuItemClickListener(this);

                    Menu menu = popup.getMenu();
                    if (menu != null) {
                        // The edit_tag item is forced visible each time the menu opens, whatever
                        // the menu resource declares.
                        MenuItem editTagItem = menu.findItem(R.id.edit_tag);
                        if (editTagItem != null) {
                            editTagItem.setVisible(true);
                        }
                    }

                    popup.show();
                } catch (Throwable t) {
                    AppLog.logException(t);
                }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press reuses onClick; returning true consumes the event so no ordinary click
            // follows.
            onClick(v);
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every action except edit_tag first loads the artist's songs with an ArtistSongLoader
            // on the serial executor and then acts in onSongsLoaded. Returning true marks each
            // menu item as handled, including ids not matched here.
            int itemId = item.getItemId();

            if (itemId == R.id.play) {
                MediaLoaders.ArtistSongLoader task = new MediaLoaders.ArtistSongLoader(getActivity(), artist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The rate prompt is considered only when playSongFrom reports that
                        // playback started.
                        if (PlayQueueUtils.playSongFrom(getActivity(), songs, null)) {
                            AppRater.showRatePromptIfNeeded(getActivity());
                        }
                    }
                };
                task.executeOnExecutor(ThreadPools.serialExecutor);

            } else if (itemId == R.id.add2playlist) {
                MediaLoaders.ArtistSongLoader task = new MediaLoaders.ArtistSongLoader(getActivity(), artist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The dialog is shown only for a non-empty song list and an attached
                        // fragment. The suggested playlist name is the artist name, or the
                        // localized unknown-artist string when the stored name is "<unknown>".
                        if (getActivity() != null && songs.size() > 0) {
                            new AddToPlaylistDialog(getActivity(), songs, "<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name).show();
                        }
                    }
                };
                task.executeOnExecutor(ThreadPools.serialExecutor);
            } else if (itemId == R.id.add2queue) {
                MediaLoaders.ArtistSongLoader task = new MediaLoaders.ArtistSongLoader(getActivity(), artist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {

                        // The toast text comes from the number of loaded songs, e.g. 12 songs
                        // gives the text for 12; no toast is shown if addToQueue returns false.
                        int count = songs.size();

                        if (PlayQueueUtils.addToQueue(getActivity(), songs)) {
                            Toast.makeText(getActivity(), SongStrings.addSongToQueueText(getResources(), count),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                };

                task.executeOnExecutor(ThreadPools.serialExecutor);
            } else if (itemId == R.id.edit_tag) {
                Activity activity = getActivity();

                if (activity != null) {
                    Intent intent = new Intent(activity, TagArtistActivity.class);
                    intent.putExtra("artist", artist);

                    // Tag editing opens TagArtistActivity with request code 104 rather than
                    // loading songs first.
                    startActivityForResult(intent, 104);
                }
            } else if (itemId == R.id.delete) {
                // Deletion takes three steps: load the artist's songs, ask for confirmation with
                // them, then run a DeleteSongsTask on the songs the dialog holds.
                MediaLoaders.ArtistSongLoader loader = new MediaLoaders.ArtistSongLoader(getActivity(), artist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        if (getActivity() != null) {
                            DeleteConfirmDialog dialog = new DeleteConfirmDialog(getActivity(), songs,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The song list is read back from the dialog, so the
                                            // task deletes what the dialog was given.
                                            DeleteSongsTask task = new DeleteSongsTask(getActivity(), ((DeleteConfirmDialog) dialog).getSongs()) {

                                                @Override
                                                protected void onPrepareDelete(ContentResolver resolver) {
                                                    // Before the delete, the artist's songs are removed
                                                    // through MediaLibrary, but only when a resolver is
                                                    // supplied.
                                                    if (resolver != null) {
                                                        MediaLibrary.deleteArtistSongs(resolver, artist);
                                                    }
                                                }

                                                @Override
                                                protected void onResult(Object result) {
                                                    // The artist is found by indexOf, so this relies on
                                                    // Artist equality. If a reload has already replaced
                                                    // the list without it, nothing changes; otherwise
                                                    // only that one row is removed and animated, and the
                                                    // empty view appears when it was the last one.
                                                    int idx = adapter.getItems().indexOf(artist);
                                                    if (idx != -1) {
                                                        adapter.getItems().remove(idx);

                                                        adapter.notifyItemRemoved(idx);

                                                        updateEmptyView();
                                                    }
                                                }
                                            };
                                            task.executeOnExecutor(ThreadPools.serialExecutor);
                                        }
                                    });

                            dialog.show();
                        }
                    }
                };

                loader.executeOnExecutor(ThreadPools.serialExecutor);
            }

            return true;
        }
    }

    /**
     * Card-grid presentation. Each card's background is tinted from its artwork through
     * CardPaletteColorizer.
     */
    class ArtistGridAdapter extends CardFragment.CardGridAdapter<Artist> implements FastScroller.BubbleTextProvider {
        public ArtistGridAdapter(List<Artist> items) {
            super(items);
        }

        @Override
        protected void bindItem(final CardGridHolder holder, final Artist artist) {
            // The superclass sets the card background, the more-button tint and the frame drawable
            // first; this method then adds the artist-specific content.
            super.bindItem(holder, artist);

            ArtistMenuListener menuListener = new ArtistMenuListener(artist, holder.moreButton);
            holder.moreButton.setOnClickListener(menuListener);
            holder.moreButton.setOnLongClickListener(menuListener);
            // A long press anywhere on the card opens the same menu as the more button.
            holder.rippleView.setOnLongClickListener(menuListener);

            holder.rippleView.setOnClickListener(new ArtistClickListener(artist, holder.artwork));

            holder.titleView.setText("<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name);
            holder.subtitleView.setText(SongStrings.albumCountText(getResources(), artist.albumCount));
            holder.detailView.setText(SongStrings.songCountText(getResources(), artist.songCount));

            // img_artist is the placeholder until the artist's artwork is loaded into
            // holder.artwork.
            imageLoader.loadArtist(artist, new CardPaletteColorizer(holder.cardView, artist), holder.artwork, R.drawable.img_artist, true, true);
        }

        @Override
        public String getBubbleText(int position) {
            // Returns the first character of the displayed name, e.g. "Queen" gives "Q" and
            // "<unknown>" gives the first letter of the localized unknown-artist string; returns
            // null for a missing artist or an empty name.
            Artist artist = getItem(position);
            if (artist == null || TextUtils.isEmpty(artist.name))
                return null;
            String text = "<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name;

            return Character.toString(text.charAt(0));
        }
    }

    /**
     * Compact-list presentation. It uses a tinted placeholder and passes no colorizer, so row
     * colors stay fixed.
     */
    class ArtistListAdapter extends CardFragment.CardListAdapter<Artist> implements FastScroller.BubbleTextProvider {
        private Drawable placeholder;

        public ArtistListAdapter(List<Artist> items) {
            super(items);

            // Built once per adapter, after super(items) has set secondaryTextColor. mutate()
            // keeps the tint from reaching other users of img_artist_arc.
            placeholder = ContextCompat.getDrawable(getActivity(), R.drawable.img_artist_arc).mutate();
            placeholder.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
        }

        @Override
        protected void bindItem(final CardListHolder holder, final Artist artist) {
            super.bindItem(holder, artist);

            ArtistMenuListener menuListener = new ArtistMenuListener(artist, holder.moreButton);
            holder.moreButton.setOnClickListener(menuListener);
            holder.moreButton.setOnLongClickListener(menuListener);
            holder.rippleView.setOnLongClickListener(menuListener);

            holder.rippleView.setOnClickListener(new ArtistClickListener(artist, holder.artwork));

            holder.titleView.setText("<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name);
            holder.subtitleView.setText(SongStrings.albumCountText(getResources(), artist.albumCount));
            holder.detailView.setText(SongStrings.songCountText(getResources(), artist.songCount));

            // The null colorizer leaves the list row's colors alone, unlike the grid's card
            // tinting.
            imageLoader.loadArtist(artist, null, holder.artwork, placeholder, true, true);
        }

        @Override
        public String getBubbleText(int position) {
            Artist artist = getItem(position);
            if (artist == null || TextUtils.isEmpty(artist.name))
                return null;
            String text = "<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name;

            return Character.toString(text.charAt(0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The saved display mode is applied before any data arrives, so the RecyclerView has a
        // layout manager even while the adapter is still null.
        View root = inflater.inflate(R.layout.recycler, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        applyLayout(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("artistShow",
                0));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                                             int scrollState) {
                // Only drag start and idle are handled. A fling's settling state changes nothing,
                // so artwork stays paused until the list comes to rest.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                    imageLoader.pause();
                } else if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    imageLoader.resume();
                }
            }
        });

        emptyView = (TextView) root.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_artists);
        // When the view is recreated while the fragment still holds an adapter, that adapter is
        // reattached to the new RecyclerView instead of querying again.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            updateEmptyView();
        }

        final FastScroller fastScroller = (FastScroller) root
                .findViewById(R.id.fast_scroller);

        fastScroller.setRecyclerView(recyclerView);
        // Fast-scroller drags pause and resume artwork loading the same way as finger drags, but
        // they do not set the scrolling flag.
        fastScroller.setOnFastScrollListener(new FastScroller.OnFastScrollListener() {
            @Override
            public void onFastScrollStart() {
                imageLoader.pause();
            }

            @Override
            public void onFastScrollStop() {
                imageLoader.resume();
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, before onCreateView installs the scroll listeners and the adapters
        // that call it.
        imageLoader = new ArtworkLoader(getActivity());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showArtwork = preferences.getBoolean("showArtwork", true);
        downloadArtwork = preferences.getBoolean("downloadArtwork", true);
    }

    private void updateEmptyView() {
        // The message is visible only when an adapter exists and is empty; a null adapter (still
        // loading) keeps it hidden. INVISIBLE keeps the view's space in the layout.
        emptyView.setVisibility((adapter != null && adapter.getItemCount() <= 0) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onFinished() {

        // A cancelled AsyncTask skips onPostExecute, so an older reload can no longer overwrite
        // the adapter after this one is scheduled.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        // The priority argument is 10 when nothing is shown yet and 11 when an adapter already
        // exists.
        loadTask = new PriorityTask<Void, Void, List<Artist>>(adapter == null ? 10 : 11) {

            // True when the current layout manager doesn't match the saved display mode.
            private boolean layoutChanged() {
                // Only values 0 and 1 are compared; any other stored value reports no change.
                // Exceptions are logged and give false. It is called from runInBackground and
                // again from showArtists.
                boolean result = false;

                if (getActivity() != null) {
                    try {
                        int prefShow = PreferenceManager.getDefaultSharedPreferences(
                                getActivity()).getInt("artistShow", 0);
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (prefShow == 0) {
                            result = !(layoutManager instanceof GridLayoutManager);
                        } else if (prefShow == 1) {
                            result = layoutManager instanceof GridLayoutManager;
                        }
                    } catch (Throwable t) {
                        AppLog.logException(t);
                    }
                }

                return result;
            }

            @Override
            protected List<Artist> runInBackground(Void... params) {
                if (getActivity() != null) {
                    List<Artist> results = MediaLibrary.queryArtists(getActivity());

                    // Only update if not equal or show layout change.
                    if (adapter == null || !MediaComparators.artistsEqual(results, adapter.getItems()) || layoutChanged()) {
                        // Returning null tells showArtists to do nothing. E.g. the same artists,
                        // preference 0 and a GridLayoutManager already installed give null.
                        return results;
                    } else {
                        return null;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<Artist> artists) {
                // Runs on the main thread with the list from runInBackground, or null when there
                // is nothing to change.
                showArtists(artists);
            }

            protected void showArtists(List<Artist> results) {
                // Nothing is touched for a null result, or when the activity is gone or finishing,
                // or the fragment is detached.
                if (results != null && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    try {
                        int prefShow = PreferenceManager.getDefaultSharedPreferences(
                                getActivity()).getInt("artistShow", 0);

                        // A mode change needs a new adapter of the other type plus a new layout
                        // manager and decoration, so both are replaced before the adapter is
                        // attached.
                        if (layoutChanged()) {
                            // The display mode changed, rebuild the adapter and layout
                            if (recyclerView != null) {
                                if (prefShow == 0) {
                                    adapter = new ArtistGridAdapter(results);
                                } else {
                                    adapter = new ArtistListAdapter(results);
                                }

                                applyLayout(prefShow);

                                recyclerView.setAdapter(adapter);
                                updateEmptyView();
                            }
                        } else {
                            // A null adapter here means the first list arrived through the
                            // background path; it is built directly with no comparison.
                            if (adapter == null) {
                                if (recyclerView != null) {
                                    // The artist count is recorded once; after that, isTracked
                                    // suppresses it.
                                    if (!EventTracker.isTracked("artist size")) {
                                        EventTracker.track("media", "artist size", AppUtils.getCountRangeLabel(results.size()));
                                    }

                                    // No need to comparing adapter and result list, show up immediately.
                                    if (prefShow == 0) {
                                        adapter = new ArtistGridAdapter(results);
                                    } else {
                                        adapter = new ArtistListAdapter(results);
                                    }

                                    recyclerView.setAdapter(adapter);
                                    updateEmptyView();
                                }
                            } else {
                                // Same layout, refresh the existing adapter with the new list.
                                adapter.setItems(results);
                                // The whole list is notified because setItems may change any
                                // position.
                                adapter.notifyDataSetChanged();
                                updateEmptyView();
                            }
                        }
                    } catch (Throwable t) {
                        AppLog.logException(t);
                    }
                }
            }
        };

        // The serial executor runs this reload in turn with the song loaders started from the
        // menus.
        loadTask.executeOnExecutor(ThreadPools.serialExecutor);

        if (AppLog.debugEnabled) {
            AppLog.logInfo("Async loading fragment: " + getClass().getSimpleName());
        }
    }

    /**
     * Becoming visible with a list already shown refreshes the artwork flags and starts a reload;
     * becoming hidden cancels pending artwork loads. The null check covers calls made before
     * onCreate has created the loader.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (adapter != null) {
                reloadIfPrefsChanged();
                onFinished();
            }
        } else {
            if (imageLoader != null) {
                imageLoader.cancelAll();
            }
        }
    }

    /**
     * notifyDataSetChanged makes bindItem, and so loadArtist, run again for the visible rows. The
     * stored flags are updated afterwards, e.g. showArtwork going from true to false causes one
     * rebind, and a second call with the same values does nothing.
     */
    private void reloadIfPrefsChanged() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean newShowArtwork = preferences.getBoolean("showArtwork", true);
        boolean newDownloadArtwork = preferences.getBoolean("downloadArtwork", true);

        if (newShowArtwork != showArtwork || newDownloadArtwork != downloadArtwork) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            showArtwork = newShowArtwork;
            downloadArtwork = newDownloadArtwork;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the grid's column count depends on the configuration; a linear layout is left as it
        // is.
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                gridLayoutManager.setSpanCount(AppUtils.getGridColumnCount(newConfig));

                gridLayoutManager.requestLayout();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (recyclerView != null) {
            // The first fill queries on the calling thread when isActivityAllowed passes, so the
            // list is populated before onResume returns. Otherwise the background path through
            // onFinished fills it later.
            if (adapter == null) {
                if (AppUtils.isActivityAllowed(this)) {
                    if (AppLog.debugEnabled) {
                        AppLog.logInfo("Sync loading fragment: " + getClass().getSimpleName());
                    }
                    List<Artist> results = MediaLibrary.queryArtists(getActivity());

                    if (!EventTracker.isTracked("artist size")) {
                        EventTracker.track("media", "artist size", AppUtils.getCountRangeLabel(results.size()));
                    }

                    int prefShow = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("artistShow",
                            0);
                    if (prefShow == 0) {
                        adapter = new ArtistGridAdapter(results);
                    } else {
                        adapter = new ArtistListAdapter(results);
                    }
                    recyclerView.setAdapter(adapter);
                    updateEmptyView();
                } else {
                    reloadIfPrefsChanged();
                    onFinished();
                }
            } else {
                // An existing list is refreshed in the background only when the activity is
                // allowed.
                if (AppUtils.isActivityAllowed(this)) {
                    reloadIfPrefsChanged();
                    onFinished();
                }
            }
        }
    }

    /**
     * Called from onCreateView and from showArtists on a mode change. The old decoration is
     * removed first so spacing never doubles. The grid gets left padding of card_padding and a
     * column count from the current configuration; the list gets zero padding and list_padding
     * spacing between rows.
     */
    private void applyLayout(int prefShow) {
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }

        if (prefShow == 0) {
            int columns = AppUtils.getGridColumnCount(getResources().getConfiguration());

            recyclerView.setLayoutManager(AppUtils.createGridLayoutManager(getActivity(), columns));

            int spacing = getResources().getDimensionPixelSize(R.dimen.card_padding);
            recyclerView.setPadding(spacing, 0, 0, 0);

            itemDecoration = new GridSpacingDecoration(spacing);
            recyclerView.addItemDecoration(itemDecoration);
        } else {
            recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));
            recyclerView.setPadding(0, 0, 0, 0);

            int spacing = getResources().getDimensionPixelSize(R.dimen.list_padding);

            itemDecoration = new LinearSpacingDecoration(spacing);
            recyclerView.addItemDecoration(itemDecoration);
        }
    }
}
