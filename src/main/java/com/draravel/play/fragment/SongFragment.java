package com.draravel.play.fragment;

import android.support.v4.app.FragmentActivity;

import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.EventTracker;
import unnamed.MediaLibrary;

/**
 * A fragment shows the list of songs in recycled view.
 *
 */
public class SongFragment extends AbsSongFragment {

    @Override
    protected void onSongListLoaded(List<Song> songs) {
        // The song count range is recorded only once, on the first load that reaches here.
        if (!EventTracker.isTracked("song size")) {
            EventTracker.track("media", "song size", AppUtils.getCountRangeLabel(songs.size()));
        }
    }

    @Override
    protected List<Song> loadSongs() {
        FragmentActivity activity = getActivity();
        // Returns an empty list instead of null when detached, so onSongListLoaded can always call
        // size().
        return activity != null ? MediaLibrary.querySongs(activity, true) : new ArrayList<Song>();
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }
}
