/*
 * Lists the most played songs for the shared song list screen, reading play history through a
 * database helper that is opened in onCreate and closed in onDestroy.
 */
package com.draravel.play.fragment;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.MusicLibraryQuery;
import unnamed.PlayerDatabaseHelper;

public class MostPlayedFragment extends AbsSongFragment {
	private SQLiteOpenHelper dbHelper;

	@Override
	protected int getEmptyMessageId() {
		return R.string.no_history;
	}

	@Override
	protected List<Song> loadSongs() {
		// Returns an empty list while detached, so the base class always gets a non-null list.
		return getActivity() != null ? MusicLibraryQuery.queryMostPlayedSongs(getActivity().getContentResolver(), dbHelper) : new ArrayList<Song>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new PlayerDatabaseHelper(getActivity());
	}

	@Override
	public void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

}
