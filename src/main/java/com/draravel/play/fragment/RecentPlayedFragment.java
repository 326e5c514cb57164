/*
 * Supplies AbsSongFragment with recently played songs, queried through the content resolver
 * together with a history database helper that is opened in onCreate and closed in onDestroy.
 */
package com.draravel.play.fragment;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.MusicLibraryQuery;
import unnamed.PlayerDatabaseHelper;
import unnamed.R;

/**
 * The recently played fragment.
 */
public class RecentPlayedFragment extends AbsSongFragment {
    private SQLiteOpenHelper historyHelper;

    @Override
    protected int getEmptyMessageId() {
        return R.string.no_history;
    }

    @Override
    protected List<Song> loadSongs() {
        // When detached it returns an empty list instead of null.
        return getActivity() != null ? MusicLibraryQuery.queryRecentlyPlayedSongs(getActivity().getContentResolver(), historyHelper) : new ArrayList<Song>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One helper per fragment instance, released in onDestroy.
        this.historyHelper = new PlayerDatabaseHelper(getActivity());
    }

    @Override
    public void onDestroy() {
        if (historyHelper != null) {
            // Closed before super.onDestroy so the database is released while the fragment still
            // exists.
            historyHelper.close();
        }

        super.onDestroy();
    }

}
