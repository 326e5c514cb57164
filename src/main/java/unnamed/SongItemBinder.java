/*
 * Fills a SongViewHolder2 for one song and wires its taps, with theme colours and tinted icons
 * resolved once in the constructor. bindSong builds a SongMenuHandler whose abstract hooks all
 * forward back to this binder, so subclasses steer the popup menu by overriding the can* flags and
 * callbacks here. A tap on the row goes to the listener from createClickListener. The overflow
 * button's tap and long press, and the row's long press, open the menu.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.draravel.play.model.Song;

import java.util.List;

public abstract class SongItemBinder {
    /**
     * Resolved from the theme; it tints the play icon and is the first colour given to each
     * TintedStateDrawable.
     */
    private int secondaryColor;
    private int accentColor;
    /**
     * Built once per binder, so every bound row is handed the same Drawable instance.
     */
    private Drawable pauseIcon;
    private Drawable playIcon;

    private Context context;


    public SongItemBinder(Context context) {
        this.context = context;

        accentColor = AppUtils.getThemeAttrData(context, R.attr.colorAccent);
        secondaryColor = AppUtils.getThemeAttrData(context, android.R.attr.textColorSecondary);

        pauseIcon = AppUtils.tintDrawable(context, R.drawable.ve_pause, accentColor);
        playIcon = AppUtils.tintDrawable(context, R.drawable.ve_play, secondaryColor);
    }


    protected abstract List<Song> getSongs();

    protected void onPrepareMenu(Menu menu) {
    }

    protected void onMenuItemClick(MenuItem item, final Song song) {
    }

    protected abstract boolean isSelected(Song song);

    protected abstract void onSongRemoved(Song song);

    protected abstract boolean isPlaying();


    public void bindSong(SongViewHolder2 holder, final Song song) {
        // A new handler is created on every bind, capturing this song and the row's button as the
        // menu anchor; rebinding a recycled holder replaces the previous listeners.
        SongMenuHandler menuHandler = new SongMenuHandler(context, song, holder.button) {

            @Override
            protected void onPrepareMenu(Menu menu) {
                SongItemBinder.this.onPrepareMenu(menu);
            }

            @Override
            protected void onExtraMenuItem(MenuItem item) {
                SongItemBinder.this.onMenuItemClick(item, song);
            }

            @Override
            protected void onSongDeleted(Song deletedSong) {
                SongItemBinder.this.onSongRemoved(deletedSong);
            }

            @Override
            protected boolean canOpenAlbum() {
                return SongItemBinder.this.canOpenAlbum();
            }

            @Override
            protected boolean canOpenArtist() {
                return SongItemBinder.this.canOpenArtist();
            }

            @Override
            protected boolean canAddToQueue() {
                return SongItemBinder.this.canAddToQueue();
            }

            @Override
            protected boolean canPlayNext() {
                return SongItemBinder.this.canPlayNext();
            }

            @Override
            protected boolean canDelete() {
                return SongItemBinder.this.canDelete();
            }

            @Override
            protected boolean canAddToPlaylist() {
                return SongItemBinder.this.canAddToPlaylist();
            }

            @Override
            protected boolean canEditTag() {
                return SongItemBinder.this.canEditTag();
            }

            @Override
            protected void onDeleteStarted() {
                SongItemBinder.this.onDeleteStarted();
            }
        };

        // Only a row that is both selected and playing shows the pause icon; a selected row that
        // is not playing shows play.
        boolean isSelected = isSelected(song);

        if (isPlaying() && isSelected) {
            holder.icon.setImageDrawable(pauseIcon);
        } else {
            holder.icon.setImageDrawable(playIcon);
        }

        if (isSelected) {
            // Backgrounds are set in both branches so a recycled holder never keeps another row's
            // highlight.
            holder.ripple.setBackgroundResource(R.drawable.selected);
        } else {
            holder.ripple.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.title.setText(song.title);

        // The literal "<unknown>" artist value is replaced with the localized unknown-artist
        // string.
        holder.artist.setText("<unknown>".equals(song.artist) ? context.getString(R.string.unknown_artist) : song.artist);

        holder.duration.setText(AppUtils.formatDuration(song.duration));

        // A fresh TintedStateDrawable is created on every bind, with secondaryColor and
        // accentColor as its two colours.
        holder.button.setImageDrawable(
            new TintedStateDrawable(AppUtils.getDrawableSafe(context, R.drawable.ic_more_24dp), secondaryColor, accentColor)
        );

        holder.button.setOnLongClickListener(menuHandler);
        holder.button.setOnClickListener(menuHandler);
        holder.ripple.setOnLongClickListener(menuHandler);
        // The row tap goes through createClickListener instead of the menu, so subclasses can
        // replace the play behaviour.
        holder.ripple.setOnClickListener(createClickListener(song));
    }


    protected View.OnClickListener createClickListener(Song song) {
        // getSongs is called at bind time and its result is passed as the queue the tap plays
        // from.
        return new SongClickListener(song, getSongs());
    }

    /**
     * Defaults offer album, artist, delete, play-next, queue and playlist entries; tag editing
     * stays off unless overridden.
     */
    protected boolean canOpenAlbum() {
        return true;
    }

    protected boolean canEditTag() {
        return false;
    }

    protected boolean canOpenArtist() {
        return true;
    }

    protected void onDeleteStarted() {
    }

    protected boolean canDelete() {
        return true;
    }

    protected boolean canPlayNext() {
        return true;
    }

    protected boolean canAddToQueue() {
        return true;
    }

    protected boolean canAddToPlaylist() {
        return true;
    }
}
