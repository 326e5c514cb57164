/*
 * Base activity for the player's screens: it builds the shared toolbar, navigation drawer, search
 * box and playback fragment, and keeps the drawer header in step with the song that is playing. In
 * onStart it starts and binds MusicService and registers for network broadcasts, and onStop undoes
 * both. While bound, the service's state, song, playlist and artwork callbacks reach this activity
 * and are passed on to the playback fragment and search results. Subclasses supply the layout
 * through setupContent, which onCreate calls before initViews so that the view lookups can find
 * the layout. An onStateChanged callback leads to the storage access dialog, and its result comes
 * back through onActivityResult with the same request code 101.
 */
package com.draravel.play;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuPresenter;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.ApplicationMetadata;
import com.draravel.play.fragment.PlaybackFragment;
import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;
import com.draravel.play.music.MusicService;
import com.draravel.play.view.SearchResultView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.CastPlayer;
import unnamed.CastStatusListener;
import unnamed.EventTracker;
import unnamed.ConfigurationListener;
import unnamed.ConfigurationNotifier;
import unnamed.ConnectivityIntents;
import unnamed.AppLog;
import unnamed.Callback2;
import unnamed.ThreadPools;
import unnamed.ExtSdUtils;
import unnamed.Callback;
import unnamed.ArtworkLoader;
import unnamed.PriorityTask;
import unnamed.WeakMessageHandler;
import unnamed.TabPrefs;
import unnamed.ThemeHelper;
import unnamed.AppUtils;
import unnamed.Gate;
import unnamed.PlayerDatabaseHelper;
import unnamed.DatabaseHelperProvider;
import unnamed.MediaLibrary;
import unnamed.SdCardAccessDialog;
import unnamed.R;
import unnamed.SongChangedEvent;
import unnamed.PlayStateEvent;
import unnamed.TabItem;
import unnamed.QueueController;
import unnamed.ArtworkListener;
import unnamed.SourceListener;
import unnamed.PlaybackState;
import unnamed.CastActionProvider;

public abstract class MusicActivity extends AppCompatActivity implements ConfigurationNotifier, WeakMessageHandler.MessageListener, Callback2,
        Gate, DatabaseHelperProvider, ArtworkListener, SourceListener, ServiceConnection
{

    /**
     * Main-thread handler used only to delay drawer navigation, so removing all of its callbacks
     * cancels just pending navigations.
     */
    private final Handler handler = new Handler();

    /**
     * Routes the messages posted by onStateChanged to onMessage.
     */
    private final WeakMessageHandler uiHandler = new WeakMessageHandler(this);
    /**
     * Maps a tab index to a drawer item id: indexes 0 to 4 map to album, artist, folder, genre and
     * song, and index 5 maps to -1, which updateNavigationMenu skips.
     */
    protected final static SparseIntArray typeByIndex = new SparseIntArray();
    /**
     * Inverse of typeByIndex for the five library ids; it has no entry for -1.
     */
    protected final static SparseIntArray indexByType = new SparseIntArray();

    /**
     * Title and icon resources per library item id, read when updateNavigationMenu rebuilds the
     * drawer's library group.
     */
    private static final SparseIntArray titleResByType = new SparseIntArray();
    private static final SparseIntArray iconResByType = new SparseIntArray();

    static
    {
        typeByIndex.put(0, R.id.album);
        typeByIndex.put(1, R.id.artist);
        typeByIndex.put(2, R.id.folder);
        typeByIndex.put(3, R.id.genre);
        typeByIndex.put(4, R.id.song);
        typeByIndex.put(5, -1);

        indexByType.put(R.id.album, 0);
        indexByType.put(R.id.artist, 1);
        indexByType.put(R.id.folder, 2);
        indexByType.put(R.id.genre, 3);
        indexByType.put(R.id.song, 4);

        titleResByType.put(R.id.album, R.string.albums_uppercase);
        titleResByType.put(R.id.artist, R.string.artists_uppercase);
        titleResByType.put(R.id.folder, R.string.folders_uppercase);
        titleResByType.put(R.id.genre, R.string.genres);
        titleResByType.put(R.id.song, R.string.songs_uppercase);

        iconResByType.put(R.id.album, R.drawable.ic_album_24dp);
        iconResByType.put(R.id.artist, R.drawable.ic_artist_24dp);
        iconResByType.put(R.id.folder, R.drawable.ic_folder_24dp);
        iconResByType.put(R.id.genre, R.drawable.ic_genre_24dp);
        iconResByType.put(R.id.song, R.drawable.ic_song_24dp);

    }

    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    private SearchView searchView;
    private SearchResultView searchResultView;

    private SQLiteOpenHelper dbHelper;

    /**
     * Header state for the song now shown; onArtworkLoaded and refreshArtwork use it to reload or
     * ignore artwork, and a stopped playlist resets album and artist.
     */
    private Album currentAlbum;
    private Artist currentArtist;
    private Song currentSong;

    /**
     * Pending artist lookup; it is kept so that a newer song with a different artist can cancel
     * it.
     */
    private AsyncTask<Song, Void, Artist> artistTask;
    private MusicService musicService;

    private PlaybackFragment playbackFragment;
    private CastPlayer castManager;
    private CastStatusListener castListener;
    /**
     * Set once in onCreate from Play Services availability; every cast branch checks it first.
     */
    private boolean castEnabled;

    private NavigationView navigationView;
    private TextView headerNameView, headerArtistView, headerAlbumView;
    private ImageView avatarView;
    private ImageView backgroundView;

    protected ArtworkLoader imageLoader;
    private List<ConfigurationListener> configListeners = new ArrayList<>();

    /**
     * Id of the drawer item last marked checked, or -1; a tap on this id does not navigate again.
     */
    private int checkedItemId = -1;

    /**
     * Starts true and is first set from the Wi-Fi state in onStart; isOpen reports it.
     */
    private boolean networkConnected = true;

    /**
     * Refreshes the Wi-Fi state on each connectivity broadcast while the activity is between
     * onStart and onStop.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateNetworkState();
        }
    };

    /**
     * Cached preferences; onResume compares them with the stored values and reloads artwork only
     * when one has changed.
     */
    private boolean showArtwork = true;
    private boolean downloadArtwork = true;

    /**
     * Keeps read and write access to the granted tree across restarts; a failure such as an
     * ungrantable URI is logged and the stored URI is kept.
     */
    @TargetApi(19)
    private void persistUriPermission(Uri uri)
    {
        // Persist access permissions.
        try
        {
            getContentResolver().takePersistableUriPermission(uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
        catch (Throwable e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Fills the drawer header for a new song; it does nothing without a song or when the layout
     * has no navigation view.
     */
    private void updateDrawerHeader(final Album album, final Song song)
    {
        if (song == null || navigationView == null)
            return;

        // The literal "<unknown>" artist is shown as the localized unknown-artist string.
        headerArtistView.setText("<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist);
        headerNameView.setVisibility(View.INVISIBLE);
        headerAlbumView.setText(song.album);

        currentAlbum = album;

        // Only the first song loads the background here; later backgrounds arrive through
        // onArtworkLoaded, which checks them against currentSong.
        if (currentSong == null)
        {
            // load the background for the first time
            imageLoader.loadSong(song, currentAlbum, null, backgroundView, R.drawable.img_drawer_bg, false);
        }
        currentSong = song;

        // The artist is looked up only when its id differs from the one shown, so songs by the
        // same artist reuse the avatar.
        if (currentArtist == null || currentArtist.id != song.artistId)
        {
            // An unfinished lookup for the previous artist is cancelled so its result cannot
            // replace the newer one.
            if (artistTask != null && artistTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                artistTask.cancel(true);
            }
            artistTask = new PriorityTask<Song, Void, Artist>(11)
            {
                @Override
                protected Artist runInBackground(Song... args)
                {
                    Artist artist = MediaLibrary.queryArtistById(MusicActivity.this, args[0].artistId);

                    return artist;
                }

                protected void onArtistLoaded(Artist artist)
                {
                    // A result arriving after playback stopped is dropped, so the default avatar
                    // set by onPlaylistLoaded stays in place.
                    if (artist != null && (musicService == null || musicService.getState() != PlaybackState.STATE_STOPPED))
                    {
                        currentArtist = artist;
                        imageLoader.loadArtist(currentArtist, null, avatarView, R.drawable.img_avatar, true, false);
                    }
                }

                @Override
                protected void onPostExecute(Artist artist)
                {
                    onArtistLoaded(artist);
                }
            };
            // Runs on the shared serial executor, so lookups run one at a time in submission
            // order.
            artistTask.executeOnExecutor(ThreadPools.serialExecutor, song);
        }
    }

    /**
     * Returns true only when the left drawer was open and a close was started; back handling and
     * item taps both use this.
     */
    @SuppressLint("RtlHardcoded")
    private boolean closeDrawerIfOpen()
    {
        boolean closed = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            drawerLayout.closeDrawer(Gravity.LEFT);
            closed = true;
        }
        return closed;
    }

    /**
     * Only the Wi-Fi network is checked, so mobile data counts as not connected; any failure also
     * counts as not connected.
     */
    private void updateNetworkState()
    {
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            networkConnected = networkInfo != null && networkInfo.isConnected();
        }
        catch (Throwable t)
        {
            AppLog.logException(t);
            networkConnected = false;
        }
    }

    /**
     * Detaches this activity's listeners and drops the reference, so getPlayer returns null until
     * the next connection.
     */
    protected final void unbindMusicService()
    {
        if (musicService != null)
        {
            musicService.removeStateListener(this);
            musicService.removeArtworkListener(this);
            musicService = null;
        }
    }

    protected int getThemeRes()
    {
        return R.style.AppTheme;
    }

    /**
     * Created in onCreate and closed and set to null in onDestroy, so callers get null after
     * destruction.
     */
    @Override
    public final SQLiteOpenHelper getDatabaseHelper()
    {
        return this.dbHelper;
    }

    /**
     * True only while Wi-Fi was connected at the last check.
     */
    @Override
    public final boolean isOpen()
    {
        return networkConnected;
    }

    protected final boolean isShowArtwork()
    {
        return showArtwork;
    }

    /**
     * Null and already registered listeners are ignored, so each listener is called once per
     * configuration change.
     */
    @Override
    public void addListener(ConfigurationListener listener)
    {
        if (listener != null && !configListeners.contains(listener))
        {
            configListeners.add(listener);
        }
    }

    /**
     * Posts message 101 instead of showing the dialog directly; onMessage then handles it from the
     * UI handler's queue.
     */
    @Override
    public final void onStateChanged(Callback2.State state)
    {
        uiHandler.sendMessage(Message.obtain(uiHandler, 101));
    }

    /**
     * Passes the new song to the playback fragment and search results, then updates the drawer
     * header.
     */
    @Override
    public void onSongsLoaded(SongChangedEvent event)
    {
        if (playbackFragment != null)
        {
            playbackFragment.onSongsLoaded(event);
        }

        if (searchResultView != null)
        {
            searchResultView.onSongsLoaded(event);
        }

        updateDrawerHeader(event.album, event.song);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onPlaylistLoaded(PlayStateEvent event)
    {
        if (playbackFragment != null)
        {
            playbackFragment.onPlaylistLoaded(event);
        }

        if (searchResultView != null)
        {
            searchResultView.onPlaylistLoaded(event);
        }

        // On stop the header goes back to its idle look: app name visible, default images and the
        // version line.
        if (event.state == PlaybackState.STATE_STOPPED && navigationView != null)
        {
            headerArtistView.setText("");
            headerAlbumView.setText("");
            headerNameView.setVisibility(View.VISIBLE);
            try
            {
                backgroundView.setImageResource(R.drawable.img_drawer_bg);
                currentAlbum = null;
                avatarView.setImageResource(R.drawable.img_avatar);
                currentArtist = null;
            }
            catch (OutOfMemoryError t)
            {
                System.gc();
            }
            headerArtistView.setText("Ver. " + AppUtils.getAppVersionName(MusicActivity.this));
            headerAlbumView.setText("Sample Media Works");
        }
    }

    protected abstract void setupContent(Bundle savedInstanceState);

    /**
     * Only message 101 is handled; a finishing activity cancels the dialog instead of showing it,
     * so the dialog's cancel path still runs.
     */
    @Override
    public final void onMessage(Message msg)
    {
        switch (msg.what)
        {
            case 101:
                SdCardAccessDialog dialog = new SdCardAccessDialog(this, 101);
                if (!isFinishing())
                    dialog.show();
                else
                    dialog.onCancel(dialog);
                break;
        }
    }

    @Override
    public void onArtworkLoaded(Song song, Bitmap bitmap)
    {
        // Artwork is applied only when its song id matches the current song; a null bitmap falls
        // back to the default background.
        if (song != null && currentSong != null && currentSong.id == song.id)
        {
            // we get the background for the current song, apply the background
            if (bitmap == null)
            {
                backgroundView.setImageResource(R.drawable.img_drawer_bg);
            }
            else
            {
                backgroundView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * With the base getCurrentNavigationId returning -1, no item counts as current unless a
     * subclass overrides it.
     */
    protected boolean isCurrentItem(int navItemId)
    {
        int itemId = getCurrentNavigationId();
        return itemId == navItemId;
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    @Override
    public void removeListener(ConfigurationListener listener)
    {
        configListeners.remove(listener);
    }

    /**
     * Each view lookup may return null, and every later use of these views checks for null, so
     * layouts without a drawer or search view still work.
     */
    @SuppressLint("SetTextI18n")
    protected void initViews(Bundle savedInstanceState)
    {
        // Find the toolbar view inside the activity layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        searchResultView = (SearchResultView) findViewById(R.id.search_result);

        // Setup navigation view
        if (navigationView != null)
        {
            // The header is inflated without a parent and then added to the navigation view.
            View drawerHeaderView = LayoutInflater.from(this).inflate(R.layout.drawer_header, null);
            navigationView.addHeaderView(drawerHeaderView);

            headerNameView = (TextView) drawerHeaderView.findViewById(R.id.name);
            headerNameView.setText(AppUtils.getAppName(this));

            headerArtistView = (TextView) drawerHeaderView.findViewById(R.id.artist);
            headerAlbumView = (TextView) drawerHeaderView.findViewById(R.id.album);

            avatarView = (ImageView) drawerHeaderView.findViewById(R.id.avatar);
            backgroundView = (ImageView) drawerHeaderView.findViewById(R.id.background);
            try
            {
                backgroundView.setImageResource(R.drawable.img_drawer_bg);
                currentAlbum = null;
                avatarView.setImageResource(R.drawable.img_avatar);
                currentArtist = null;
            }
            catch (OutOfMemoryError t)
            {
                System.gc();
            }
            headerArtistView.setText("Ver. " + AppUtils.getAppVersionName(MusicActivity.this));
            headerAlbumView.setText("Sample Media Works");

            // The checked state is listed first, so checked items use the accent color and every
            // other item matches the empty state and uses the secondary text color.
            int colorForeground = AppUtils.getThemeAttrData(this, android.R.attr.textColorSecondary);
            int colorMain = AppUtils.getThemeAttrData(this, R.attr.colorAccent);

            ColorStateList colorList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{colorMain, colorForeground});

            navigationView.setItemTextColor(colorList);
            navigationView.setItemIconTintList(colorList);

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
            {
                @Override
                public boolean onNavigationItemSelected(MenuItem item)
                {
                    closeDrawerIfOpen();

                    // Tapping the item that is already checked only closes the drawer.
                    if (checkedItemId != item.getItemId())
                    {
                        final int navigateItemId = item.getItemId();

                        // Navigate after a short delay
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                navigateTo(navigateItemId);
                            }
                        }, 300);
                        // Only checkable items are recorded, so tapping items like settings again
                        // still navigates.
                        if (item.isCheckable())
                        {
                            checkedItemId = item.getItemId();
                        }
                    }
                    return true;
                }
            });

            // Hide the scroll bar of the navigation menu view via reflection
            try
            {
                // Reads the support library's private presenter and menu view fields by name; if
                // they are missing, the error is logged and the scroll bar stays.
                Field presenterField = NavigationView.class.getDeclaredField("mPresenter");
                presenterField.setAccessible(true);
                Object presenter = presenterField.get(navigationView);

                Field menuViewField = NavigationMenuPresenter.class.getDeclaredField("mMenuView");
                menuViewField.setAccessible(true);
                Object view = menuViewField.get(presenter);

                NavigationMenuView navigationView = (NavigationMenuView) view;
                navigationView.setVerticalScrollBarEnabled(false);
            }
            catch (Throwable e)
            {
                AppLog.logException(e);
            }
        }

        // The playback fragment starts hidden.
        playbackFragment = (PlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.player);
        if (playbackFragment != null)
        {
            getSupportFragmentManager().beginTransaction().hide(playbackFragment).commit();
        }
    }

    /**
     * The five library ids all open MainActivity and pass the chosen id as "navigationItemId";
     * other ids open their own screen, and unknown ids do nothing.
     */
    protected void navigateTo(int itemId)
    {
        if (itemId == R.id.album || itemId == R.id.artist || itemId == R.id.folder || itemId == R.id.genre || itemId == R.id.song)
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("navigationItemId", itemId);
            // With these flags an existing instance is brought forward instead of stacking a
            // duplicate.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        else if (itemId == R.id.queue)
        {
            Intent intent = new Intent(this, QueueActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        else if (itemId == R.id.playlist)
        {
            Intent intent = new Intent(this, PlaylistsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        else if (itemId == R.id.equalizer)
        {
            Intent intent = new Intent(this, EQActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        else if (itemId == R.id.settings)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * When casting is on and the cast player takes the event (0.05 is passed with it), the event
     * is treated as handled and not dispatched further. An IllegalStateException from normal
     * dispatch is logged and the event is still reported as handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = true;
        if (!isCastEnabled() || castManager == null || !castManager.handleVolumeKey(event, 0.05))
        {
            try
            {
                result = super.dispatchKeyEvent(event);
            }
            catch (IllegalStateException e)
            {
                AppLog.logException(e);
            }
        }
        return result;
    }

    /**
     * The item is checked only if it is the current one, which keeps the checked state and
     * checkedItemId in step with the screen shown.
     */
    protected final void setCheckedNavigationItem(int itemId)
    {
        if (navigationView != null && isCurrentItem(itemId))
        {
            navigationView.setCheckedItem(itemId);
            checkedItemId = itemId;
        }
    }

    /**
     * Hides and clears the results; if they were marked dirty and this activity implements
     * Callback, onFinished runs once and the flag is cleared.
     */
    protected void hideSearchResults()
    {
        if (searchResultView != null)
        {
            searchResultView.setVisibility(View.INVISIBLE);
            searchResultView.clearQuery();
            if (searchResultView.isDirty())
            {
                if (this instanceof Callback)
                {
                    ((Callback) this).onFinished();
                }
                searchResultView.setDirty(false);
            }
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Before Lollipop the closing screen fades out over the one below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Custom transition before Lollipop
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
        }
    }

    protected void showSearchResults()
    {
        if (searchResultView != null)
        {
            searchResultView.setVisibility(View.VISIBLE);
        }
    }

    protected boolean isCastEnabled()
    {
        return castEnabled;
    }

    protected int getCurrentNavigationId()
    {
        return -1;
    }

    /**
     * On Lollipop and later the layout extends under the status bar.
     */
    protected void setImmersiveMode()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Hook for subclasses; returning true consumes a back press that neither the drawer nor the
     * search view took.
     */
    protected boolean handleBackPress()
    {
        return false;
    }

    /**
     * Reloads header artwork and syncs the search lists after artwork preferences change.
     */
    protected void refreshArtwork()
    {
        if (backgroundView != null && currentSong != null)
        {
            imageLoader.loadSong(currentSong, currentAlbum, null, backgroundView, R.drawable.img_drawer_bg, false);
        }

        if (avatarView != null && currentArtist != null)
        {
            imageLoader.loadArtist(currentArtist, null, avatarView, R.drawable.img_avatar, true, false);
        }

        if (searchResultView != null)
        {
            searchResultView.syncLists();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 matches the code given to SdCardAccessDialog in onMessage.
        if (requestCode == 101)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                Uri treeUri = data.getData();
                if (treeUri != null)
                {
                    EventTracker.track("file", "grant access", treeUri.toString());
                    String authority = treeUri.getAuthority();
                    List<String> path = treeUri.getPathSegments();
                    // Only external-storage document trees with two path segments are accepted.
                    // For example, segments "tree" and "ABCD-1234" are stored, "tree" and
                    // "primary" is rejected, and "tree" and "ABCD-1234:Music" splits into two
                    // parts and is rejected, so only whole non-primary volumes are kept.
                    if ("com.android.externalstorage.documents".equals(authority) && path != null && path.size() == 2)
                    {
                        if ("tree".equals(path.get(0)))
                        {
                            String[] vol_id_str = path.get(1).split(":");
                            if (vol_id_str.length == 1)
                            {
                                // Only accept volumes other than the primary storage
                                if (!"primary".equalsIgnoreCase(vol_id_str[0]))
                                {
                                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("extSdUri", treeUri.toString()).apply();
                                    persistUriPermission(treeUri);
                                    EventTracker.track("file", "tree volume", vol_id_str[0]);
                                }
                            }
                        }
                    }
                }
            }
            // Wake up the thread waiting for the access result
            synchronized (ExtSdUtils.extSdLock)
            {
                ExtSdUtils.extSdLock.notify();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);

        // Listeners are called in the order they were added; adding or removing one from inside
        // the callback would throw ConcurrentModificationException.
        for (ConfigurationListener listener : configListeners)
        {
            listener.onConfigurationChanged(configuration);
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that views inflated later use it.
        setTheme(ThemeHelper.getCurrentThemeId(this));
        super.onCreate(savedInstanceState);

        setImmersiveMode();

        castEnabled = AppUtils.isPlayServicesAvailable(this);
        dbHelper = new PlayerDatabaseHelper(this);
        imageLoader = new ArtworkLoader(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        showArtwork = pref.getBoolean("showArtwork", true);
        downloadArtwork = pref.getBoolean("downloadArtwork", true);

        if (isCastEnabled())
        {
            castManager = CastPlayer.getInstance();
            castListener = new CastStatusListener()
            {
                @Override
                public void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched)
                {
                    // Connecting or disconnecting rebuilds the options menu, which refreshes the
                    // cast item.
                    MusicActivity.this.supportInvalidateOptionsMenu();
                }

                @Override
                public void onDisconnected()
                {
                    MusicActivity.this.supportInvalidateOptionsMenu();
                }

            };
        }

        // The subclass sets up its content before initViews looks views up by id.
        setupContent(savedInstanceState);

        initViews(savedInstanceState);
    }

    /**
     * Declared final so subclasses cannot add setup through the persistable variant; all setup
     * goes through the other onCreate.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
    }

    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // The cast item is added only when Play Services is available.
        if (isCastEnabled())
        {
            MenuItem item = menu.add(0, R.id.menu_cast, 0, "Cast");
            MenuItemCompat.setActionProvider(item, new CastActionProvider(new ContextThemeWrapper(this, getThemeRes())));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (castManager != null)
            {
                castManager.addCastButton(menu, R.id.menu_cast);
            }
        }

        // The search item is added only when the layout has a search result view.
        if (searchResultView != null)
        {
            MenuItem searchItem = menu.add(0, R.id.menu_search, 0, R.string.search);
            searchItem.setIcon(R.drawable.ic_search_24dp);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            searchView = new android.support.v7.widget.SearchView(new ContextThemeWrapper(this, R.style.SearchViewStyle));
            View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
            if (searchPlate != null)
            {
                searchPlate.setBackgroundColor(Color.TRANSPARENT);
            }

            searchView.setIconifiedByDefault(true);

            // Expanding the search item shows the results view; collapsing it hides and clears
            // them.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item)
                {
                    showSearchResults();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item)
                {
                    hideSearchResults();
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Submitting only consumes the event, because results already follow each text
                    // change.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    if (searchResultView != null)
                    {
                        searchResultView.setQuery(newText);
                    }
                    return true;
                }
            });

            searchItem.setActionView(searchView);
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Closed before super.onDestroy and set to null so later calls see that it is gone.
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        // Back is handled in order: close the drawer, then collapse the search view, then the
        // subclass hook; if none takes it, default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            consumed = closeDrawerIfOpen();
            if (consumed)
                return true;

            if (searchView != null && !searchView.isIconified())
            {
                searchView.setIconified(true);
                return true;
            }

            consumed = handleBackPress();

            if (consumed)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Tells the cast player the activity paused and removes the listener added in onResume.
        if (isCastEnabled() && castManager != null)
        {
            castManager.onActivityPaused();
            castManager.removeCastListener(castListener);
        }
    }

    @Override
    protected final void onResume()
    {
        super.onResume();

        if (isCastEnabled())
        {
            // The cast player is fetched again on each resume before the listener is added.
            castManager = CastPlayer.getInstance();
            if (castManager != null)
            {
                castManager.addCastListener(castListener);
                castManager.onActivityResumed();
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showArtwork = pref.getBoolean("showArtwork", true);
        boolean downloadArtwork = pref.getBoolean("downloadArtwork", true);

        // Artwork reloads only when a preference changed while the activity was away, for example
        // after returning from settings.
        if (showArtwork != this.showArtwork || downloadArtwork != this.downloadArtwork)
        {
            this.showArtwork = showArtwork;
            this.downloadArtwork = downloadArtwork;

            refreshArtwork();
        }

        // The drawer menu is rebuilt on every resume, which applies tab changes made elsewhere.
        recreateIfLanguageChanged();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Only the service's local binder is accepted; the listeners are added with true as their
        // second argument.
        if (service instanceof MusicService.LocalBinder)
        {
            musicService = ((MusicService.LocalBinder) service).getService();
            musicService.addStateListener(MusicActivity.this, true);
            musicService.addArtworkListener(MusicActivity.this, true);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        unbindMusicService();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The service is started first because binding with flags 0 does not create the service,
        // so the bind only connects to a running instance.
        Intent serviceIntent = new Intent(this, MusicService.class);
        startService(serviceIntent);

        bindService(serviceIntent, this, 0);

        // The network state is read before registering, so it is current before the first
        // broadcast arrives.
        updateNetworkState();
        registerReceiver(networkReceiver, ConnectivityIntents.connectivityFilter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // unbindService throws if not bound, so the failure is logged and shutdown goes on.
        try
        {
            unbindService(this);
        }
        catch (Throwable t)
        {
            AppLog.logException(t);
        }
        unbindMusicService();

        // unregisterReceiver throws if the receiver is not registered; that failure is logged too.
        try
        {
            unregisterReceiver(networkReceiver);
        }
        catch (Throwable t)
        {
            AppLog.logException(t);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options)
    {
        super.startActivity(intent, options);
        // Before Lollipop the new screen fades in over the current one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Custom transition before Lollipop
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        super.startActivityForResult(intent, requestCode);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Custom transition before Lollipop
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }
    }

    /**
     * Rebuilds the drawer, then relaunches the activity without animation when the saved theme
     * name differs from the one in use and that theme exists; the relaunch runs onCreate again,
     * which applies the new theme.
     */
    protected void recreateIfLanguageChanged()
    {
        updateNavigationMenu();

        String currentThemeName = ThemeHelper.getCurrentThemeName(this);
        String themeName = ThemeHelper.getThemeName(this);
        if (!TextUtils.equals(themeName, currentThemeName) && ThemeHelper.hasTheme(this, themeName))
        {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Unchecks every drawer item and resets checkedItemId, so a tap on any item navigates again.
     */
    protected final void clearNavigationChecked()
    {
        if (navigationView != null)
        {
            Menu menu = navigationView.getMenu();
            if (menu != null)
            {
                for (int i = 0, count = menu.size(); i < count; i++)
                {
                    MenuItem item = menu.getItem(i);
                    item.setChecked(false);
                }
            }
            navigationView.invalidate();
        }
        checkedItemId = -1;
    }

    /**
     * Replaces the library group with the visible tabs in the order TabPrefs gives them. For
     * example, a tab of type 1 maps to the artist id and gets the artists title and artist icon,
     * while type 5 maps to -1 and is skipped. Then only the current item is made checkable and is
     * checked.
     */
    public void updateNavigationMenu()
    {
        if (navigationView != null && navigationView.getMenu() != null)
        {
            Menu menu = navigationView.getMenu();
            menu.removeGroup(R.id.group_library);

            for (TabItem item : TabPrefs.getVisibleTabs(this))
            {
                int type = typeByIndex.get(item.type, -1);
                if (type != -1)
                {
                    int titleRes = titleResByType.get(type, -1);
                    int iconRes = iconResByType.get(type, -1);

                    if (titleRes != -1)
                    {
                        MenuItem menuItem = menu.add(R.id.group_library, type, 0, titleRes);
                        if (iconRes != -1)
                        {
                            menuItem.setIcon(iconRes);
                        }
                    }
                }
            }

            for (int i = 0, count = menu.size(); i < count; i++)
            {
                MenuItem item = menu.getItem(i);
                item.setCheckable(isCurrentItem(item.getItemId()));
            }
            int currentNavId = getCurrentNavigationId();
            if (currentNavId != -1)
            {
                setCheckedNavigationItem(currentNavId);
            }
        }
    }

	/**
	 * Returns the bound service, or null before it connects and after onStop or a disconnect.
	 */
	public QueueController getPlayer()
	{
		return musicService;
	}
}
