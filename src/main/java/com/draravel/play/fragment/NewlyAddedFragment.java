/*
 * Supplies the newly added songs to the shared song list screen, or an empty list while detached.
 */
package com.draravel.play.fragment;

import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.MusicLibraryQuery;

public class NewlyAddedFragment extends AbsSongFragment {

	@Override
	protected int getEmptyMessageId() {
		return R.string.no_newly_added;
	}

	@Override
	protected List<Song> loadSongs() {
		return getActivity() != null ? MusicLibraryQuery.queryNewlyAddedSongs(getActivity().getContentResolver()) : new ArrayList<Song>();
	}

}
