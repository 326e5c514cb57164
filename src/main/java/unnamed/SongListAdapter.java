/*
 * Shows songs in a RecyclerView using the song layout, with every row delegated to one
 * SongItemBinder built in the constructor. That binder's hooks read back from this adapter, so
 * subclasses decide selection, playing state, menu preparation and removal. The queue a row tap
 * plays is whatever getItems returns when the row is bound.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.draravel.play.model.Song;

import java.util.List;

/**
 * Extends the raw RecyclerAdapterBase, so items arrive as Object and bindItem casts them to Song,
 * and holders to SongViewHolder2.
 */
public abstract class SongListAdapter extends RecyclerAdapterBase {

    private final SongItemBinder songMenu;

    public SongListAdapter(Context context, List<Song> songs) {
        super(R.layout.song, songs);

        // Only some hooks are overridden; canOpenAlbum, canOpenArtist, canAddToQueue,
        // canAddToPlaylist, canPlayNext and onDeleteStarted keep SongItemBinder's defaults.
        songMenu = new SongItemBinder(context) {
            @Override
            public List<Song> getSongs() {
                return SongListAdapter.this.getItems();
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                SongListAdapter.this.onPrepareMenu(menu);
            }

            @Override
            public void onMenuItemClick(MenuItem item, Song song) {
                SongListAdapter.this.onMenuItemClick(item, song);
            }

            @Override
            public boolean isSelected(Song song) {
                return SongListAdapter.this.isSelected(song);
            }

            @Override
            public void onSongRemoved(Song song) {
                SongListAdapter.this.onSongRemoved(song);
            }

            @Override
            public boolean isPlaying() {
                return SongListAdapter.this.isPlaying();
            }

            @Override
            public boolean canEditTag() {
                return SongListAdapter.this.canPlayNext();
            }

            @Override
            public boolean canDelete() {
                return SongListAdapter.this.canDelete();
            }
        };
    }

    /**
     * Override to supply a different SongViewHolder2 subclass; createHolder sends every new holder
     * through here.
     */
    protected SongViewHolder2 createSongHolder(View view) {
        return new SongViewHolder2(view);
    }

    @Override
    protected void bindItem(ViewHolderBase holder, Object item) {
        // Items that are not Song, or holders not of type SongViewHolder2, throw
        // ClassCastException here.
        bindSong((SongViewHolder2) holder, (Song) item);
    }

    protected void bindSong(SongViewHolder2 holder, Song song) {
        songMenu.bindSong(holder, song);
    }

    public void onPrepareMenu(Menu menu) {
    }

    public void onMenuItemClick(MenuItem item, Song song) {

    }

    /**
     * Controls both a row's highlight and, together with isPlaying, whether it shows the pause
     * icon.
     */
    public abstract boolean isSelected(Song song);

    @Override
    protected ViewHolderBase createHolder(View view) {
        return createSongHolder(view);
    }

    public abstract void onSongRemoved(Song song);

    public abstract boolean isPlaying();

    /**
     * Forwarded to the binder, so returning false hides the delete menu entry.
     */
    public boolean canDelete() {
        return true;
    }

    public boolean canPlayNext() {
        return false;
    }
}
