/*
 * Runs the main music library screen: a ViewPager of library tabs whose order and membership come
 * from TabPrefs, with a TabLayout strip, one shared floating action button and a toolbar menu that
 * changes with the current tab. The tabs list links pager positions to numeric tab types. The
 * inner MainPagerAdapter creates fragments by type and caches the album, artist, song and folder
 * instances, so menu handlers and loading events can reach them. Sort and view choices are saved
 * in the default SharedPreferences and applied by calling the affected fragment's onFinished.
 * Play-from-search and navigation intents that cannot be acted on yet are stored and replayed
 * later, from onServiceConnected and from recreateIfLanguageChanged.
 */
package com.draravel.play;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.draravel.play.fragment.AbsSongFragment;
import com.draravel.play.fragment.AlbumFragment;
import com.draravel.play.fragment.ArtistFragment;
import com.draravel.play.fragment.FolderFragment;
import com.draravel.play.fragment.GenreFragment;
import com.draravel.play.fragment.PlaylistFragment;
import com.draravel.play.fragment.SmartPlaylistFragment;
import com.draravel.play.fragment.SongFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.FolderScanDialog;
import unnamed.MediaComparators;
import unnamed.OptionPopup;
import unnamed.PlayStateEvent;
import unnamed.SongChangedEvent;
import unnamed.TabItem;
import unnamed.TabPrefs;
import unnamed.SleepTimerDialog;

/**
 * Also serves as a Callback: finished scans and reloads are passed to the page on screen, and
 * loading events go to the cached song and folder fragments.
 */
public class MainActivity extends MusicActivity implements Callback {
    /**
     * Holds a navigation request from handleIntent until recreateIfLanguageChanged applies it
     * through selectNavigationItem and clears it.
     */
    private Intent navigationIntent;

    /**
     * One button shared by the song and folder pages. Those fragments show or hide it, and the
     * activity hides it directly when another tab becomes current.
     */
    private FloatingActionButton fab;

    // three major components
    private MainPagerAdapter pagerAdapter;
    private ViewPager pager;
    private TabLayout tabLayout;

    /**
     * Visible tabs in display order. Index i is pager position i, and each entry's type (0 to 5)
     * decides which fragment the page holds. The whole list is replaced in
     * recreateIfLanguageChanged.
     */
    private List<TabItem> tabs;

    /**
     * These are set in instantiateItem rather than getItem, so they hold the instances the pager
     * really shows, including ones the FragmentManager restored. Each stays null until its tab has
     * been created, which is why every use checks for null.
     */
    private AlbumFragment albumFragment;
    private ArtistFragment artistFragment;
    private AbsSongFragment songFragment;
    private FolderFragment folderFragment;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; -1 means there has
     * been none yet.
     */
    private long lastBackPressed = -1;

    /**
     * A play-from-search intent that arrived before it could be played; onServiceConnected replays
     * it and clears it.
     */
    private Intent pendingSearchIntent;

    /**
     * True when the given fragment is the pager's primary page. Before setupContent creates the
     * adapter, every fragment counts as current.
     */
    public boolean isCurrentFragment(Fragment fragment) {
        return pagerAdapter == null || pagerAdapter.getCurrentFragment() == fragment;
    }


    /**
     * Sorts an incoming intent. A media play-from-search plays at once when a player and extras
     * are present; otherwise it waits in pendingSearchIntent. An intent with a navigationItemId
     * other than -1 is kept for recreateIfLanguageChanged. Null and all other intents are ignored.
     */
    private void handleIntent(Intent intent) {

        if (intent != null) {

            if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(intent.getAction())) {
                if (getPlayer() != null && intent.getExtras() != null) {
                    Bundle bundle = intent.getExtras();
                    String query = bundle.getString(SearchManager.QUERY);
                    getPlayer().playFromSearch(query, bundle);
                } else {
                    // This branch is also taken when the player exists but the extras are missing.
                    // onServiceConnected checks the extras again and drops such an intent.
                    pendingSearchIntent = intent;
                }
            } else if (intent.getIntExtra("navigationItemId", -1) != -1) {
                // the new intent to show items from certain kind
                navigationIntent = intent;
            }

        }
    }

    /**
     * Switches to the tab for a drawer item id without animation. indexByType turns the item id
     * into a tab type. If the id is unknown (-1) or no visible tab has that type, nothing changes.
     * Only the first matching tab is used.
     */
    private void selectNavigationItem(int itemId) {

        int type = indexByType.get(itemId, -1);

        if (type != -1) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).type == type) {
                    pager.setCurrentItem(i, false);
                    // Only song (4) and folder (2) pages own a fab; any other tab hides the shared
                    // button.
                    if (type == 4 && songFragment != null) {
                        songFragment.showFabImmediately();
                    } else if (type == 2 && folderFragment != null) {
                        folderFragment.showFabImmediately();
                    } else {
                        fab.hide();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onSongsLoaded(SongChangedEvent event) {
        // Forwarded only to the song and folder pages. A page that has not been instantiated yet
        // receives nothing.
        super.onSongsLoaded(event);
        if (songFragment != null) {
            songFragment.onSongsLoaded(event);
        }

        if (folderFragment != null) {
            folderFragment.onSongsLoaded(event);
        }

    }

    @Override
    public void onPlaylistLoaded(PlayStateEvent event) {
        // Same forwarding as onSongsLoaded, for playlist state.
        super.onPlaylistLoaded(event);
        if (songFragment != null) {
            songFragment.onPlaylistLoaded(event);
        }

        if (folderFragment != null) {
            folderFragment.onPlaylistLoaded(event);
        }

    }

    @Override
    public void onFinished() {

        // A finished scan or reload refreshes only the page now on screen, and only if that
        // fragment also implements Callback.
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment instanceof Callback) {
                ((Callback) fragment).onFinished();
            }
        }

    }

    /**
     * Builds pages from tabs and keys each fragment by its tab type rather than its position. When
     * the tab list is changed or reordered, existing fragments are kept and moved to their new
     * index.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        private Fragment currentFragment;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // tab types: 0 album, 1 artist, 2 folder, 3 genre, 4 song, 5 playlist
        private int fragmentTypeOf(Object object) {
            // Maps a live fragment back to its tab type. Anything unrecognised yields -1, which
            // matches no tab entry.
            if (object instanceof AlbumFragment) {
                return 0;
            } else if (object instanceof ArtistFragment) {
                return 1;
            } else if (object instanceof GenreFragment) {
                return 3;
            } else if (object instanceof FolderFragment) {
                return 2;
            } else if (object instanceof SongFragment) {
                return 4;
            } else if (object instanceof PlaylistFragment) {
                return 5;
            } else {
                return -1;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Example: with tabs [song(4), album(0)], an AlbumFragment gets index 1. If album is
            // later removed from tabs, the loop finds no match.
            int type = fragmentTypeOf(object);
            int size = tabs.size();

            for (int i = 0; i < size; i++) {
                if (tabs.get(i).type == type) {
                    return i;
                }
            }

            // Returning POSITION_NONE for a fragment whose type is no longer among the visible
            // tabs makes the pager remove it after the tab list changes.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int index) {
            // Titles are string resource ids, resolved in the current locale each time they are
            // asked for.
            return getText(tabs.get(index).title);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the FragmentManager has no fragment tagged
            // with this position's item id. Type values outside 0 to 5 fall back to a
            // FolderFragment.
            int type = tabs.get(position).type;

            Fragment fragment;

            switch (type) {
                case 4:
                    fragment = new SongFragment();
                    break;
                case 0:
                    fragment = new AlbumFragment();
                    break;
                case 1:
                    fragment = new ArtistFragment();
                    break;
                case 3:
                    fragment = new GenreFragment();
                    break;
                case 2:
                    fragment = new FolderFragment();
                    break;
                case 5:
                    fragment = new SmartPlaylistFragment();
                    break;
                default:
                    fragment = new FolderFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags each fragment with this id, so a given type keeps the same
            // fragment when tabs are reordered.
            return tabs.get(position).type;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the existing fragment found by its tag or a new one from
            // getItem, and caching here covers both cases. Genre and playlist pages are not
            // cached.
            Object item = super.instantiateItem(container, position);

            if (item instanceof SongFragment) {
                songFragment = (SongFragment) item;
            } else if (item instanceof AlbumFragment) {
                albumFragment = (AlbumFragment) item;
            } else if (item instanceof ArtistFragment) {
                artistFragment = (ArtistFragment) item;
            } else if (item instanceof FolderFragment) {
                folderFragment = (FolderFragment) item;
            }

            return item;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof Fragment) {
                // The page recorded here is what isCurrentFragment and onFinished treat as
                // current.
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.main);

        // Tabs must be loaded before the adapter is attached, because getCount and getPageTitle
        // read them straight away.
        tabs = TabPrefs.getVisibleTabs(this);

        pager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to five pages on each side of the current one alive. With six or fewer tabs, no
        // page is dropped when switching tabs.
        pager.setOffscreenPageLimit(5);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
                    // hide fab when scrolled if necessary
                    if (songFragment != null) {
                        songFragment.hideFabImmediately();
                    }
                    if (folderFragment != null) {
                        folderFragment.hideFabImmediately();
                    }
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Once the pager settles, the page now shown brings its fab back. For any
                    // other tab the fab stays hidden from the drag.
                    int index = pager.getCurrentItem();
                    TabItem item = tabs.get(index);

                    if (songFragment != null && item.type == 4) {
                        songFragment.showFabImmediately();
                    }

                    if (folderFragment != null && item.type == 2) {
                        folderFragment.showFabImmediately();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

                // Checks the drawer item for the new tab's type, or clears the check when
                // typeByIndex has no entry. It then invalidates the menu so onPrepareOptionsMenu
                // sets the sort, view and show items for this tab. AppRater is consulted on every
                // page change.
                if (position >= 0 && position < tabs.size()) {

                    int itemId = typeByIndex.get(tabs.get(position).type, -1);
                    if (itemId == -1) {
                        clearNavigationChecked();
                    } else {
                        setCheckedNavigationItem(itemId);
                    }

                    MainActivity.this.supportInvalidateOptionsMenu();

                    AppRater.showRatePromptIfNeeded(MainActivity.this);
                }
            }
        });

        // setupWithViewPager below builds its tabs from this adapter's count and titles, so the
        // adapter must be attached first.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        // Runtime permissions exist only from Android 6.0 (API 23). Only the missing storage
        // permissions are requested, and onRequestPermissionsResult matches the request code 1011.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean readGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean writeGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            String[] permissions = null;
            // If both are missing, both are asked for in one request; if one is missing, only that
            // one is asked for; if both are granted, permissions stays null and no request is
            // made.
            if (!readGranted && !writeGranted) {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else if (!readGranted) {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            } else if (!writeGranted) {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }

            if (permissions != null) {
                ActivityCompat.requestPermissions(this, permissions, 1011);
            }
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // set up toolbar
        if (toolbar != null) {
            // The navigation icon opens the drawer from the left edge. The toolbar and the drawer
            // are each null-checked before use.
            toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @SuppressLint("RtlHardcoded")
                @Override
                public void onClick(View v) {
                    if (drawerLayout != null) {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
            });
        }

        // Handles the intent that launched the activity; later intents to this instance arrive
        // through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same routing for an intent delivered to the activity while it is already running.
        handleIntent(intent);
    }

    @Override
    protected boolean isCurrentItem(int itemId) {
        // The five library ids this activity shows as its own tabs. The playlist id is not among
        // them, so navigateTo passes it to the superclass.
        return itemId == R.id.album
                || itemId == R.id.artist
                || itemId == R.id.folder
                || itemId == R.id.genre
                || itemId == R.id.song;
    }

    @Override
    protected void navigateTo(int itemId) {
        // Library ids switch tabs in place; every other id is handled by MusicActivity's
        // navigateTo.
        if (itemId == R.id.album
                || itemId == R.id.artist
                || itemId == R.id.folder
                || itemId == R.id.genre
                || itemId == R.id.song) {
            selectNavigationItem(itemId);
        } else {
            super.navigateTo(itemId);
        }
    }

    @Override
    protected int getCurrentNavigationId() {

        // Reports the drawer id of the first tab, not the current one. It returns -1 when there
        // are no tabs or typeByIndex does not map the type.
        if (tabs == null || tabs.size() <= 0) {
            return -1;
        }

        int type = tabs.get(0).type;
        return typeByIndex.get(type, -1);
    }

    @Override
    protected void setImmersiveMode() {
        super.setImmersiveMode();
        Window window = this.getWindow();
        if (window != null) {
            // After super runs, the window background drawable is removed, so only the content
            // layout paints the screen.
            window.setBackgroundDrawable(null);
        }
    }

    @Override
    protected boolean handleBackPress() {

        // Two presses within 2000 ms exit. Example: a press at t=10000 shows the toast and records
        // 10000. A press at 11500 comes 1500 ms later and finishes the activity. A press at 12500
        // instead comes 2500 ms later, so it shows the toast again and restarts the window at
        // 12500. The method always returns true, so the press is consumed here.
        if (lastBackPressed == -1
                || System.currentTimeMillis() - lastBackPressed >= 2000) {
            Toast.makeText(this, getString(R.string.exit_desc),
                    Toast.LENGTH_SHORT).show();
            lastBackPressed = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - lastBackPressed < 2000) {
                finish();
            } else {
                lastBackPressed = -1;
            }
        }
        return true;
    }

    @Override
    protected void hideSearchResults() {
        // The pager and tab strip are restored before super. While results show, the pager is
        // INVISIBLE, which keeps its layout and pages, and the strip is GONE.
        pager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        super.hideSearchResults();
    }

    @Override
    protected void showSearchResults() {
        super.showSearchResults();
        pager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // set up sort menu
        MenuItem subMenuItem = menu.findItem(R.id.menu_sort);
        // The sort submenu is rebuilt each time it opens, from the page current at that moment.
        // hasSubMenu returning true is what makes the framework call onPrepareSubMenu. Tabs other
        // than song, album and folder get an empty submenu, and onPrepareOptionsMenu hides the
        // item for them.
        MenuItemCompat.setActionProvider(subMenuItem, new ActionProvider(this) {
            @Override
            public void onPrepareSubMenu(SubMenu subMenu) {

                // Without clear, each opening would append another set of sort items.
                subMenu.clear();

                int index = pager.getCurrentItem();
                TabItem item = tabs.get(index);

                // Song sort values stored in songSort: alphabetical 0, album 1, artist 2, folder
                // 3, date added 4.
                if (item.type == 4) {
                    MenuItem menuAlpha = subMenu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
                    MenuItem menuAlbum = subMenu.add(0, R.id.sort_album, 0, R.string.album_uppercase);
                    MenuItem menuArtist = subMenu.add(0, R.id.sort_artist, 0, R.string.artist_uppercase);
                    MenuItem menuFolder = subMenu.add(0, R.id.sort_folder, 0, R.string.folder_uppercase);
                    MenuItem menuDate = subMenu.add(0, R.id.sort_date, 0, R.string.date_added);

                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // An id that matches none of the checks, which here is sort_alpha,
                            // stays 0.
                            int sortBy = 0;
                            if (item.getItemId() == R.id.sort_album) {
                                sortBy = 1;
                            } else if (item.getItemId() == R.id.sort_artist) {
                                sortBy = 2;
                            } else if (item.getItemId() == R.id.sort_folder) {
                                sortBy = 3;
                            } else if (item.getItemId() == R.id.sort_date) {
                                sortBy = 4;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // The value is written, and the song page refreshed, only when the
                            // choice differs, so picking the checked item again does nothing.
                            // Calling onFinished on the fragment lets it pick up the new order.
                            if (preferences.getInt("songSort", 0) != sortBy) {
                                preferences.edit().putInt("songSort", sortBy).apply();
                                if (songFragment != null) {
                                    songFragment.onFinished();
                                }
                            }
                            return true;
                        }
                    };


                    menuAlpha.setOnMenuItemClickListener(listener);
                    menuAlbum.setOnMenuItemClickListener(listener);
                    menuArtist.setOnMenuItemClickListener(listener);
                    menuFolder.setOnMenuItemClickListener(listener);
                    menuDate.setOnMenuItemClickListener(listener);


                    // set up checked item status
                    subMenu.setGroupCheckable(0, true, true);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    MenuItem checked;
                    // An unknown stored value checks the alphabetical item. The group was made
                    // exclusively checkable above, so exactly one item shows as selected.
                    switch (preferences.getInt("songSort", 0)) {
                        case 1:
                            checked = menuAlbum;
                            break;
                        case 2:
                            checked = menuArtist;
                            break;
                        case 3:
                            checked = menuFolder;
                            break;
                        case 4:
                            checked = menuDate;
                            break;
                        default:
                            checked = menuAlpha;
                            break;
                    }
                    checked.setChecked(true);
                } else if (item.type == 0) {
                    // Album sort uses albumMSort on its own scale: alphabetical 0, artist 1,
                    // release date 2. The same sort_artist id therefore stores 1 here but 2 on the
                    // song and folder tabs.
                    MenuItem menuAlpha = subMenu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
                    MenuItem menuArtist = subMenu.add(0, R.id.sort_artist, 0, R.string.artist_uppercase);
                    MenuItem menuRelease = subMenu.add(0, R.id.sort_release, 0, R.string.release_date);

                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int sortBy = 0;
                            if (item.getItemId() == R.id.sort_artist) {
                                sortBy = 1;
                            } else if (item.getItemId() == R.id.sort_release) {
                                sortBy = 2;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (preferences.getInt("albumMSort", 0) != sortBy) {
                                preferences.edit().putInt("albumMSort", sortBy).apply();
                                if (albumFragment != null) {
                                    albumFragment.onFinished();
                                }
                            }
                            return true;
                        }
                    };

                    menuAlpha.setOnMenuItemClickListener(listener);
                    menuArtist.setOnMenuItemClickListener(listener);
                    menuRelease.setOnMenuItemClickListener(listener);

                    // set up checked item status
                    subMenu.setGroupCheckable(0, true, true);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    MenuItem checked;
                    // Values other than 1 and 2 check the alphabetical item.
                    switch (preferences.getInt("albumMSort", 0)) {
                        case 1:
                            checked = menuArtist;
                            break;
                        case 2:
                            checked = menuRelease;
                            break;
                        default:
                            checked = menuAlpha;
                            break;
                    }
                    checked.setChecked(true);
                } else if (item.type == 2) {
                    // Folder sort stored in folderSort: alphabetical 0, album 1, artist 2, date
                    // added 3. Unlike the song list, it has no folder entry.
                    MenuItem menuAlpha = subMenu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
                    MenuItem menuAlbum = subMenu.add(0, R.id.sort_album, 0, R.string.album_uppercase);
                    MenuItem menuArtist = subMenu.add(0, R.id.sort_artist, 0, R.string.artist_uppercase);
                    MenuItem menuDate = subMenu.add(0, R.id.sort_date, 0, R.string.date_added);


                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int sortBy = 0;
                            if (item.getItemId() == R.id.sort_album) {
                                sortBy = 1;
                            } else if (item.getItemId() == R.id.sort_artist) {
                                sortBy = 2;
                            } else if (item.getItemId() == R.id.sort_date) {
                                sortBy = 3;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // The folder page is refreshed only when the stored value really
                            // changes.
                            if (preferences.getInt("folderSort", 0) != sortBy) {
                                preferences.edit().putInt("folderSort", sortBy).apply();
                                if (folderFragment != null) {
                                    folderFragment.onFinished();
                                }
                            }
                            return true;
                        }
                    };

                    menuAlpha.setOnMenuItemClickListener(listener);
                    menuAlbum.setOnMenuItemClickListener(listener);
                    menuArtist.setOnMenuItemClickListener(listener);
                    menuDate.setOnMenuItemClickListener(listener);

                    // set up checked item status
                    subMenu.setGroupCheckable(0, true, true);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    MenuItem checked;
                    switch (preferences.getInt("folderSort", 0)) {
                        case 1:
                            checked = menuAlbum;
                            break;
                        case 2:
                            checked = menuArtist;
                            break;
                        case 3:
                            checked = menuDate;
                            break;
                        default:
                            checked = menuAlpha;
                            break;
                    }
                    checked.setChecked(true);
                }

            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public View onCreateActionView() {
                return null;
            }
        });

        // setup view menu
        subMenuItem = menu.findItem(R.id.menu_view);
        // The view-mode submenu is built the same way as the sort one; only the album and folder
        // tabs fill it.
        MenuItemCompat.setActionProvider(subMenuItem, new ActionProvider(this) {
            @Override
            public void onPrepareSubMenu(SubMenu subMenu) {
                subMenu.clear();

                int index = pager.getCurrentItem();
                TabItem item = tabs.get(index);

                if (item.type == 0) {
                    // Album layout stored in albumShow: grid 0, list 1. Any other stored value
                    // checks grid.
                    MenuItem menuGrid = subMenu.add(0, R.id.show_grid, 0, R.string.grid);
                    MenuItem menuList = subMenu.add(0, R.id.show_list, 0, R.string.list);

                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int showMode = 0;
                            if (item.getItemId() == R.id.show_list) {
                                showMode = 1;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (preferences.getInt("albumShow", 0) != showMode) {
                                preferences.edit().putInt("albumShow", showMode).apply();
                                if (albumFragment != null) {
                                    albumFragment.onFinished();
                                }
                            }
                            return true;
                        }
                    };

                    menuGrid.setOnMenuItemClickListener(listener);
                    menuList.setOnMenuItemClickListener(listener);
                    subMenu.setGroupCheckable(0, true, true);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    MenuItem checked;
                    switch (sp.getInt("albumShow", 0)) {
                        case 1:
                            checked = menuList;
                            break;
                        default:
                            checked = menuGrid;
                            break;
                    }
                    checked.setChecked(true);
                } else if (item.type == 2) {
                    // Folder layout stored in folderShow: standard 0, hierarchy 1.
                    MenuItem menuClassic = subMenu.add(0, R.id.show_standard, 0, R.string.standard);
                    MenuItem menuCard = subMenu.add(0, R.id.show_hierarchy, 0, R.string.hierarchy);

                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            int showMode = 0;
                            if (item.getItemId() == R.id.show_hierarchy) {
                                showMode = 1;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (preferences.getInt("folderShow", 0) != showMode) {
                                preferences.edit().putInt("folderShow", showMode).apply();
                                if (folderFragment != null) {
                                    folderFragment.onFinished();
                                }
                            }

                            // The menu must be invalidated because onPrepareOptionsMenu shows the
                            // sort item on the folder tab only in hierarchy mode (folderShow 1),
                            // and switching modes changes that.
                            MainActivity.this.supportInvalidateOptionsMenu();
                            return true;
                        }
                    };

                    menuClassic.setOnMenuItemClickListener(listener);
                    menuCard.setOnMenuItemClickListener(listener);
                    subMenu.setGroupCheckable(0, true, true);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    MenuItem checked;
                    switch (preferences.getInt("folderShow", 0)) {
                        case 1:
                            checked = menuCard;
                            break;
                        default:
                            checked = menuClassic;
                    }
                    checked.setChecked(true);
                }

            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public View onCreateActionView() {
                return null;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled stays true for the three items handled here; any other item returns the
        // superclass result.
        boolean handled = true;
        if (item.getItemId() == R.id.menu_rescan) {
            // When a rescan finishes, the page on screen is refreshed through this activity's
            // onFinished.
            FolderScanDialog dialog = new FolderScanDialog(this);
            dialog.setListener(new FolderScanDialog.ScanListener() {
                @Override
                public void onScanComplete() {
                    MainActivity.this.onFinished();
                }
            });
            dialog.show();
        } else if (item.getItemId() == R.id.menu_timer) {
            new SleepTimerDialog(this).show();
        } else if (item.getItemId() == R.id.menu_show) {

            // The artist tab's popup has two option groups: which artist field to list by, and the
            // layout (grid or list).
            List<List<OptionPopup.Option>> groups = new ArrayList<>();
            List<OptionPopup.Option> modeGroup = new ArrayList<>();
            List<OptionPopup.Option> showGroup = new ArrayList<>();
            groups.add(modeGroup);
            groups.add(showGroup);

            OptionPopup.Option showArtistOption = new OptionPopup.Option(R.id.show_artist, 0, R.string.artist_uppercase);
            OptionPopup.Option showAlbumArtistOption = new OptionPopup.Option(R.id.show_album_artist, 0, R.string.album_artist);
            OptionPopup.Option gridOption = new OptionPopup.Option(R.id.show_grid, 1, R.string.grid);
            OptionPopup.Option listOption = new OptionPopup.Option(R.id.show_list, 1, R.string.list);

            modeGroup.add(showArtistOption);
            modeGroup.add(showAlbumArtistOption);

            showGroup.add(gridOption);
            showGroup.add(listOption);

            // showOptions is a string preference. Any value other than albumArtist, including the
            // default artist, checks the artist option.
            String mode = PreferenceManager.getDefaultSharedPreferences(this).getString("showOptions", "artist");
            if ("albumArtist".equals(mode)) {
                showAlbumArtistOption.setChecked(true);
            } else {
                showArtistOption.setChecked(true);
            }

            // artistShow: 1 checks list, and any other value checks grid.
            switch (PreferenceManager.getDefaultSharedPreferences(this).getInt("artistShow", 0)) {
                case 1:
                    listOption.setChecked(true);
                    break;
                default:
                    gridOption.setChecked(true);
                    break;
            }

            OptionPopup optionPopup = new OptionPopup(this, R.string.show_options, new OptionPopup.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(int id) {
                    // Each choice is saved only when it differs from the stored one, and then the
                    // artist page, if it has been created, is told to reload.
                    if (id == R.id.show_album_artist || id == R.id.show_artist) {
                        String mode = "artist";
                        if (id == R.id.show_album_artist) {
                            mode = "albumArtist";
                        }

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        if (!TextUtils.equals(mode, preferences.getString("showOptions", "artist"))) {
                            preferences.edit().putString("showOptions", mode).apply();
                            if (artistFragment != null) {
                                artistFragment.onFinished();
                            }
                        }
                    } else if (id == R.id.show_grid || id == R.id.show_list) {
                        int showMode = 0;
                        if (id == R.id.show_list) {
                            showMode = 1;
                        }

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        if (preferences.getInt("artistShow", 0) != showMode) {
                            preferences.edit().putInt("artistShow", showMode).apply();
                            if (artistFragment != null) {
                                artistFragment.onFinished();
                            }
                        }
                    }
                }
            }, groups);

            if (toolbar != null) {
                // The popup is anchored to the toolbar, with the toolbar's width and negative
                // height passed as offsets. When there is no toolbar, nothing is shown.
                optionPopup.showAt(toolbar, Gravity.BOTTOM | Gravity.LEFT, toolbar.getWidth(), -toolbar.getHeight());
            }

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // update the visibility status
        int index = pager.getCurrentItem();
        // The current tab is read on each preparation, so the items follow the page changes that
        // invalidate the menu.
        TabItem item = tabs.get(index);

        boolean sortVisible;
        // Sort shows on the song and album tabs, and on the folder tab only in hierarchy mode.
        // View shows on album and folder, and show on artist. Example: the folder tab with
        // folderShow 0 hides sort but keeps view.
        if (item.type == 4 ||
                item.type == 0) {
            sortVisible = true;
        } else if (item.type == 2) {
            sortVisible = PreferenceManager.getDefaultSharedPreferences(this).getInt("folderShow", 0) == 1;
        } else {
            sortVisible = false;
        }

        if (!sortVisible) {
            MenuItem subMenuItem = menu.findItem(R.id.menu_sort);
            if (subMenuItem != null) {
                subMenuItem.setVisible(false);
            }
        }

        boolean viewVisible = item.type == 0
                || item.type == 2;

        if (!viewVisible) {
            MenuItem subMenuItem = menu.findItem(R.id.menu_view);
            if (subMenuItem != null) {
                subMenuItem.setVisible(false);
            }
        }


        boolean showVisible = item.type == 1;

        if (!showVisible) {
            MenuItem subMenuItem = menu.findItem(R.id.menu_show);
            if (subMenuItem != null) {
                subMenuItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // 1011 is the request code used in setupContent. Any denied entry fails the check.
        if (requestCode == 1011) {

            // an empty result counts as not granted
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
            }

            try {
                // A denial shows a snackbar whose action opens this app's system settings page,
                // where the storage permissions can be granted by hand.
                if (!granted && toolbar != null) {
                    Snackbar snackbar = Snackbar.make(toolbar, R.string.permission_required, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.edit, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A package URI carrying this app's package name tells
                                // ACTION_APPLICATION_DETAILS_SETTINGS which app's page to open.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            } catch (Throwable th) {
                                // A failure to start settings is reported to the user; a failure
                                // to build the snackbar is only logged below.
                                AppUtils.showErrorById(MainActivity.this, R.string.operation_failed, th, true);
                            }
                        }
                    });
                    snackbar.show();
                }
            } catch (Throwable th) {
                AppLog.logException(th);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // Once the service is connected, the stored search is replayed. pendingSearchIntent is
        // cleared even when it could not be played, so it is never retried.
        if (getPlayer() != null && pendingSearchIntent != null && pendingSearchIntent.getExtras() != null) {
            Bundle bundle = pendingSearchIntent.getExtras();
            String query = bundle.getString(SearchManager.QUERY);
            getPlayer().playFromSearch(query, bundle);
        }
        pendingSearchIntent = null;
    }


    @Override
    protected void recreateIfLanguageChanged() {

        // Re-reads the visible tabs. When they differ from the current list, the tab strip, pager
        // and fab are rebuilt.
        List<TabItem> currentTabs = TabPrefs.getVisibleTabs(this);

        if (!MediaComparators.entriesEqual(currentTabs, this.tabs)) {
            this.tabs = currentTabs;

            // update the text of each tab
            if (tabLayout != null) {
                // Tabs are added unselected; the selection then follows from setCurrentItem below.
                tabLayout.removeAllTabs();
                for (TabItem item : tabs) {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(item.title)), false);
                }
            }

            // the fragment mapping may changed, so we must notify the adapter to update the content
            if (pagerAdapter != null) {
                // getItemPosition then gives kept types their new indices, and getItemId lets them
                // reuse their existing fragments.
                pagerAdapter.notifyDataSetChanged();
            }

            if (pager != null) {
                // After any tab change, the pager returns to the first tab without animation.
                pager.setCurrentItem(0, false);
            }

            if (tabLayout != null) {
                // This runs 200 ms later on the tab layout's queue. The fab state comes from the
                // page current when it runs, not when it was posted.
                tabLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tabLayout != null) {
                            tabLayout.requestLayout();
                        }

                        if (pager != null && tabs != null) {
                            // set up the fabs
                            int index = pager.getCurrentItem();
                            TabItem item = tabs.get(index);

                            if (songFragment != null && item.type == 4) {
                                songFragment.showFabImmediately();
                            } else if (folderFragment != null && item.type == 2) {
                                folderFragment.showFabImmediately();
                            } else {
                                fab.hide();
                            }
                        }
                    }
                }, 200);
            }
        }

        // super runs after the tab refresh and before the pending navigation, so
        // selectNavigationItem searches the new tab list.
        super.recreateIfLanguageChanged();

        // A stored navigation request is applied once and then cleared. An id with no visible tab
        // changes nothing but is still consumed.
        if (navigationIntent != null) {
            int itemId = navigationIntent.getIntExtra("navigationItemId", -1);
            if (itemId != -1) {
                selectNavigationItem(itemId);
            }
            navigationIntent = null;
        }
    }
}
