/*
 * Shows five playlist pages in a tabbed pager: position 0 is a PlaylistFragment and positions 1 to
 * 4 are song-list fragments. The inner adapter creates each page's fragment. Its overridden
 * instantiateItem(ViewGroup, int) stores the returned instances in the activity's fields, so song and playlist
 * events from the base activity can be forwarded to them, and their fabs can be hidden or shown
 * when the pager listener reports a state. setupContent must run before anything that reads pager,
 * tabs or adapter.
 */
package com.draravel.play;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.draravel.play.fragment.AbsSongFragment;
import com.draravel.play.fragment.FavoriteFragment;
import com.draravel.play.fragment.MostPlayedFragment;
import com.draravel.play.fragment.NewlyAddedFragment;
import com.draravel.play.fragment.PlaylistFragment;
import com.draravel.play.fragment.RecentPlayedFragment;

import unnamed.R;
import unnamed.Callback;
import unnamed.PlayStateEvent;
import unnamed.SongChangedEvent;

public class PlaylistsActivity extends MusicActivity implements Callback {

	private PlaylistPagerAdapter adapter;

	private ViewPager pager;
	private TabLayout tabs;

	/**
	 * These stay null until the adapter's instantiateItem(ViewGroup, int) returns a matching instance, and every
	 * user checks for null first. The PlaylistFragment at position 0 is never stored here, so it
	 * gets none of the forwarded calls.
	 */
	private AbsSongFragment favoriteFragment;
	private AbsSongFragment mostPlayedFragment;
	private AbsSongFragment recentPlayedFragment;
	private AbsSongFragment newlyAddedFragment;

	/**
	 * Maps pager positions to fragments, takes page count and titles from one string array, and
	 * remembers the fragment last passed to setPrimaryItem(ViewGroup, int, Object).
	 */
	class PlaylistPagerAdapter extends FragmentPagerAdapter {

		private String[] titles;
		private Fragment currentFragment;

		public PlaylistPagerAdapter(FragmentManager fm) {
			super(fm);
			// The length of this array is the page count that getCount() reports, and entries are read by
			// position in getPageTitle(int).
			titles = getResources().getStringArray(R.array.playlist_titles);
		}

		/**
		 * Builds a new fragment for positions 0 to 4, in the same order as the title array. Any
		 * other position returns null.
		 */
		@Override
		public Fragment getItem(int position) {

			switch (position) {
				case 0: {
					return new PlaylistFragment();
				}

				case 1: {
					return new FavoriteFragment();
				}

				case 2: {
					return new MostPlayedFragment();
				}

				case 3: {
					return new RecentPlayedFragment();
				}

				case 4: {
					return new NewlyAddedFragment();
				}
			}

			return null;
		}

		/**
		 * Lets the superclass produce the page object, then saves it into the activity field for
		 * its type. If a fragment is recreated, its reference is replaced; the value passed
		 * through is unchanged.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Object fragment = super.instantiateItem(container, position);

			if (fragment instanceof FavoriteFragment) {
				favoriteFragment = (FavoriteFragment) fragment;
			} else if (fragment instanceof MostPlayedFragment) {
				mostPlayedFragment = (MostPlayedFragment) fragment;
			} else if (fragment instanceof RecentPlayedFragment) {
				recentPlayedFragment = (RecentPlayedFragment) fragment;
			} else if (fragment instanceof NewlyAddedFragment) {
				newlyAddedFragment = (NewlyAddedFragment) fragment;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// the fragment passed here is tracked as the current one
			if (object instanceof Fragment) {
				currentFragment = (Fragment) object;
			}
			super.setPrimaryItem(container, position, object);
		}

		public Fragment getCurrentFragment() {
			return currentFragment;
		}
	}

	/**
	 * Returns true when the adapter does not exist yet, so every fragment counts as current before
	 * setupContent has run.
	 */
	public boolean isCurrentFragment(Fragment fragment) {
		return adapter == null || adapter.getCurrentFragment() == fragment;
	}

	/**
	 * Forwards the event to each tracked song-list fragment after the base handling. Pages not yet
	 * created are skipped.
	 */
	@Override
	public void onSongsLoaded(SongChangedEvent event) {
		super.onSongsLoaded(event);

		if (favoriteFragment != null)
			favoriteFragment.onSongsLoaded(event);

		if (mostPlayedFragment != null)
			mostPlayedFragment.onSongsLoaded(event);

		if (recentPlayedFragment != null)
			recentPlayedFragment.onSongsLoaded(event);

		if (newlyAddedFragment != null)
			newlyAddedFragment.onSongsLoaded(event);
	}

	@Override
	public void onPlaylistLoaded(PlayStateEvent event) {
		super.onPlaylistLoaded(event);

		if (favoriteFragment != null)
			favoriteFragment.onPlaylistLoaded(event);

		if (mostPlayedFragment != null)
			mostPlayedFragment.onPlaylistLoaded(event);

		if (recentPlayedFragment != null)
			recentPlayedFragment.onPlaylistLoaded(event);

		if (newlyAddedFragment != null)
			newlyAddedFragment.onPlaylistLoaded(event);
	}

	/**
	 * Unlike the song and playlist events, this goes only to the fragment last recorded by the
	 * adapter, and only when that fragment implements Callback.
	 */
	@Override
	public void onFinished() {
		if (adapter != null) {
			Fragment fragment = adapter.getCurrentFragment();
			if (fragment instanceof Callback) {
				((Callback) fragment).onFinished();
			}
		}
	}

	/**
	 * Pager and tabs are made visible again before the base class finishes hiding the search
	 * results.
	 */
	@Override
	protected void hideSearchResults() {
		pager.setVisibility(View.VISIBLE);
		tabs.setVisibility(View.VISIBLE);
		super.hideSearchResults();
	}

	/**
	 * The pager becomes INVISIBLE and keeps its layout space, while the tabs become GONE and give
	 * up theirs.
	 */
	@Override
	protected void showSearchResults() {
		super.showSearchResults();
		pager.setVisibility(View.INVISIBLE);
		tabs.setVisibility(View.GONE);
	}

	@Override
	protected int getCurrentNavigationId() {
		return R.id.playlist;
	}

	/**
	 * Clears the window background after the base immersive setup has run.
	 */
	@Override
	protected void setImmersiveMode() {
		super.setImmersiveMode();

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(null);
		}
	}

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.main);

		setTitle(R.string.playlists);

		pager = (ViewPager) findViewById(R.id.pager);

		adapter = new PlaylistPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		// With five pages, a limit of 4 keeps every other page alive, so once created, all tracked
		// fragments stay in place to receive events and fab calls.
		pager.setOffscreenPageLimit(4);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// States 1 and 2 hide the fab on every tracked fragment. State 0 shows it only on
				// the fragment at the pager's current item. For example, item 3 shows
				// recentPlayedFragment's fab, and item 0 shows none.
				if (state == 1 || state == 2) {
					if (favoriteFragment != null) {
						favoriteFragment.hideFabImmediately();
					}
					if (mostPlayedFragment != null) {
						mostPlayedFragment.hideFabImmediately();
					}

					if (recentPlayedFragment != null) {
						recentPlayedFragment.hideFabImmediately();
					}
					if (newlyAddedFragment != null) {
						newlyAddedFragment.hideFabImmediately();
					}
				} else {
					if (state == 0) {
						int index = pager.getCurrentItem();

						if (index == 1 && favoriteFragment != null) {
							favoriteFragment.showFabImmediately();
						} else if (index == 2 && mostPlayedFragment != null) {
							mostPlayedFragment.showFabImmediately();
						} else if (index == 3 && recentPlayedFragment != null) {
							recentPlayedFragment.showFabImmediately();
						} else if (index == 4 && newlyAddedFragment != null) {
							newlyAddedFragment.showFabImmediately();
						}
					}
				}
			}
		});

		tabs = (TabLayout) findViewById(R.id.tabs);
		// Bound after the pager has its adapter, so the tabs can take their titles from it.
		tabs.setupWithViewPager(pager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
		}

		// Returns true for every item, including ones not handled by the switch.
		return true;
	}

}
