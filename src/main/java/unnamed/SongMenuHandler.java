/*
 * Opens a popup menu for one song when a view is tapped or long-pressed, and carries out the
 * chosen action. onClick inflates the menu and hides entries that the can* hooks refuse or the
 * song's metadata rules out, then lets onPrepareMenu adjust it before showing. onMenuItemClick
 * dispatches by item id. Queue and playlist actions act at once. The album and artist entries load
 * their model on the shared serial executor before starting an activity. Delete first asks for
 * confirmation, then runs a DeleteSongsTask. Unrecognized ids go to onExtraMenuItem, so subclasses
 * can add their own entries.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.draravel.play.AlbumActivity;
import com.draravel.play.ArtistActivity;
import com.draravel.play.MusicActivity;
import com.draravel.play.TagSongActivity;
import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Default view popup menu action handler for Song objects, using with any view classes that may
 * perform specific Song actions
 */
public abstract class SongMenuHandler
        implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
    private final Context context;

    protected final Song song;

    /**
     * Held weakly so a handler kept by a listener does not by itself keep its anchor view
     * reachable.
     */
    private final WeakReference<View> anchor;

    public SongMenuHandler(Context context, Song song, View anchor) {
        this.context = context;
        this.song = song;
        this.anchor = new WeakReference<View>(anchor);
    }

    protected abstract void onPrepareMenu(Menu menu);

    protected abstract void onExtraMenuItem(MenuItem item);

    protected abstract void onSongDeleted(Song song);

    protected abstract boolean canOpenAlbum();

    protected abstract boolean canOpenArtist();

    protected abstract boolean canAddToQueue();

    protected abstract boolean canPlayNext();

    protected abstract boolean canDelete();

    protected abstract boolean canAddToPlaylist();

    protected abstract boolean canEditTag();

    protected abstract void onDeleteStarted();

    @Override
    public void onClick(View v) {
        // Falls back to the clicked view once the weak reference has been cleared.
        View anchorView = anchor.get() == null ? v : anchor.get();

        PopupMenu popupMenu = new PopupMenu(context, anchorView);

        popupMenu.inflate(R.menu.song_menu);
        popupMenu.setOnMenuItemClickListener(this);

        Menu menu = popupMenu.getMenu();

        if (menu != null) {
            // Each visibility step checks findItem for null, so an id absent from the inflated
            // menu is skipped.
            if (!canPlayNext()) {
                MenuItem playNext = menu.findItem(R.id.play_next);
                if (playNext != null) {
                    playNext.setVisible(false);
                }
            }

            // The album entry is hidden when disallowed, or when the song has an empty album or
            // the "<unknown>" album value; the artist check below tests only for an empty name.
            if (!canOpenAlbum() || TextUtils.isEmpty(song.album) || "<unknown>".equals(song.album)) {
                MenuItem openAlbum = menu.findItem(R.id.album);
                if (openAlbum != null) {
                    openAlbum.setVisible(false);
                }
            }

            if (!canOpenArtist() || TextUtils.isEmpty(song.artist)) {
                MenuItem openArtist = menu.findItem(R.id.artist);
                if (openArtist != null) {
                    openArtist.setVisible(false);
                }
            }

            if (!canAddToQueue()) {
                MenuItem addToQueue = menu.findItem(R.id.add2queue);
                if (addToQueue != null) {
                    addToQueue.setVisible(false);
                }
            }

            if (!canAddToPlaylist()) {
                MenuItem addToPlaylist = menu.findItem(R.id.add2playlist);
                if (addToPlaylist != null) {
                    addToPlaylist.setVisible(false);
                }
            }

            if (!canEditTag()) {
                MenuItem editTag = menu.findItem(R.id.edit_tag);
                if (editTag != null) {
                    editTag.setVisible(false);
                }
            }

            if (!canDelete()) {
                MenuItem delete = menu.findItem(R.id.delete);
                if (delete != null) {
                    delete.setVisible(false);
                }
            }
        }

        // onPrepareMenu runs after the built-in hiding, so it can re-show or remove entries; it
        // receives null if getMenu returned null.
        onPrepareMenu(menu);

        // Exceptions from show are logged instead of propagating out of the click.
        try {
            popupMenu.show();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press opens the same menu and returns true to consume the event.
        onClick(v);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int action = item.getItemId();

        // play_next calls enqueue only when the context is a MusicActivity with a non-null player;
        // otherwise the choice does nothing.
        if (action == R.id.play_next) {
            if (context instanceof MusicActivity) {
                QueueController player = ((MusicActivity) context).getPlayer();
                if (player != null) {
                    player.enqueue(song);
                }
            }
        } else if (action == R.id.add2playlist) {
            // A one-element list is built because the playlist dialog, the queue call and the
            // delete dialog all take lists.
            List<Song> list = new ArrayList<Song>(1);
            list.add(song);
            new AddToPlaylistDialog(context, list, song.title).show();
        } else if (action == R.id.add2queue) {
            List<Song> list = new ArrayList<Song>(1);
            list.add(song);

            // The toast appears only when addToQueue returns true, with its count fixed at 1.
            if (PlayQueueUtils.addToQueue(context, list)) {
                Toast.makeText(
                        context,
                        SongStrings.addSongToQueueText(context.getResources(), 1),
                        Toast.LENGTH_LONG).show();
            }
        } else if (action == R.id.artist) {
            if (context != null) {
                // The loader runs on the shared serial executor, so it waits behind tasks already
                // queued there; a null artist result starts nothing.
                new MediaLoaders.ArtistLoader(context, song.artistId, 9) {

                    @Override
                    protected void onArtistLoaded(Artist artist) {
                        if (artist != null) {
                            Intent intent = new Intent(SongMenuHandler.this.context, ArtistActivity.class);
                            intent.putExtra("artist", artist);
                            SongMenuHandler.this.context.startActivity(intent);
                        }
                    }

                }.executeOnExecutor(ThreadPools.serialExecutor);
            }
        } else if (action == R.id.album) {
            if (context != null) {
                // Works the same way for the album; the listener's song parameter shadows the
                // field and is not used.
                new MediaLoaders.AlbumLoader(context, song, new MediaLoaders.AlbumSongListener() {

                    @Override
                    public void onAlbumSongSelected(Album album, Song song) {
                        if (album != null) {
                            Intent intent = new Intent(SongMenuHandler.this.context, AlbumActivity.class);
                            intent.putExtra("album", album);
                            SongMenuHandler.this.context.startActivity(intent);
                        }
                    }
                }, 9).executeOnExecutor(ThreadPools.serialExecutor);
            }
        } else if (action == R.id.edit_tag) {
            Intent intent = new Intent(context, TagSongActivity.class);
            intent.putExtra("song", song);

            // With an Activity context the tag editor starts for a result with request code 105,
            // so that activity's onActivityResult receives it; other contexts start it plainly.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 105);
            } else {
                context.startActivity(intent);
            }
        } else if (action == R.id.delete) {
            List<Song> list = new ArrayList<Song>(1);
            list.add(song);

            new DeleteConfirmDialog(context, list, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The songs to delete are read from the dialog, so the listener relies on
                    // this callback being run by a DeleteConfirmDialog.
                    new DeleteSongsTask(context, ((DeleteConfirmDialog) dialog).getSongs()) {

                        @Override
                        protected void onPrepareDelete(ContentResolver contentResolver) {
                            if (contentResolver != null) {
                                // Removes the handler's own song through MediaLibrary.deleteSong,
                                // and only when a resolver is provided.
                                MediaLibrary.deleteSong(contentResolver, SongMenuHandler.this.song);
                            }
                        }

                        @Override
                        protected void onResult(Object result) {
                            // The result value is ignored; onSongDeleted always receives the
                            // handler's song.
                            SongMenuHandler.this.onSongDeleted(SongMenuHandler.this.song);
                        }

                        @Override
                        protected void onPreExecute() {
                            SongMenuHandler.this.onDeleteStarted();
                            super.onPreExecute();
                        }

                    }.executeOnExecutor(ThreadPools.serialExecutor);
                }
            }).show();
        } else {
            onExtraMenuItem(item);
        }

        // Returns true for every id, including those passed to onExtraMenuItem, so the popup
        // treats each click as handled.
        return true;
    }
}
