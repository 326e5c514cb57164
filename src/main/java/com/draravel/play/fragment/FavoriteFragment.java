/*
 * Shows the user's favorite songs on top of AbsSongFragment. Songs come from FavoritesDao through
 * a PlayerDatabaseHelper opened in onCreate and closed in onDestroy. The song menu gets one extra
 * item that deletes the stored favorite by path and then drops the song from the shown list.
 */
package com.draravel.play.fragment;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.draravel.play.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.FavoritesDao;
import unnamed.PlayerDatabaseHelper;
import unnamed.R;

public class FavoriteFragment extends AbsSongFragment {

    /**
     * Owned by this fragment: created in onCreate and closed in onDestroy.
     */
    private SQLiteOpenHelper database;

    @Override
    protected int getEmptyMessageId() {
        return R.string.no_songs_favorites;
    }

    @Override
    protected void onSongMenuItem(MenuItem item, Song song) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_remove_favorite) {
            if (song != null) {
                // The favorite is removed by file path; removeSong then updates the displayed
                // list.
                FavoritesDao.removeFavorite(database, song.path);

                removeSong(song);
            }
        }
    }

    @Override
    protected List<Song> loadSongs() {
        // Returns an empty list when the fragment is detached.
        return getActivity() != null ? FavoritesDao.getFavoriteSongs(getActivity().getContentResolver(), database) : new ArrayList<Song>();
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = new PlayerDatabaseHelper(getActivity());
    }

    @Override
    protected void onPrepareMenu(Menu menu) {
        menu.add(0, R.id.menu_remove_favorite, 0, R.string.remove_from_favorites);
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy where onCreate never created the helper.
        if (database != null) {
            database.close();
        }

        super.onDestroy();
    }
}
