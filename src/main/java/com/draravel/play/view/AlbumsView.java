/*
 * Shows albums as cards: each card binds name, artist and song count, loads the cover, opens the
 * album on tap and offers a popup menu. Menu items for tags and the artist act at once; every
 * other item first loads the album's songs on the serial executor and hands them to SongsAction,
 * whose delete path calls back into this view so the listener hears of the album's removal.
 */
package com.draravel.play.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draravel.play.AlbumActivity;
import com.draravel.play.ArtistActivity;
import com.draravel.play.TagAlbumActivity;
import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;

import java.util.List;

import unnamed.AddToPlaylistDialog;
import unnamed.CardGridView;
import unnamed.CardPaletteColorizer;
import unnamed.DeleteConfirmDialog;
import unnamed.DeleteSongsTask;
import unnamed.MediaLibrary;
import unnamed.MediaLoaders;
import unnamed.PlayQueueUtils;
import unnamed.R;
import unnamed.SongStrings;
import unnamed.ThreadPools;

/**
 * The album cards of the artist, genre and search screens. A card opens the album; its menu plays
 * the album, adds it to the queue or a playlist, opens its artist (unless hidden) or its tag
 * editor, or deletes it, and a deletion is told to the listener.
 */
public class AlbumsView extends CardGridView<Album> {

	/**
	 * Whether the popup shows the artist item; read each time a menu opens, so a change applies to
	 * later menus.
	 */
	private boolean artistItemVisible = true;
	/**
	 * May stay null; a deletion then goes unreported.
	 */
	private OnAlbumDeleteListener deleteListener;

	public AlbumsView(Context context, List<Album> albums) {
		super(context);
		setItems(albums);
	}

	public void setArtistItemVisible(boolean visible) {
		artistItemVisible = visible;
	}

	public void setOnAlbumDeleteListener(OnAlbumDeleteListener listener) {
		deleteListener = listener;
	}

	@Override
	protected void bindViews(final Album album, CardView card, RippleView ripple, ImageView image, final ImageView button, TextView text1, TextView text2, TextView text3) {
		text1.setText(album.name);
		// The literal "<unknown>" artist is replaced by the localized unknown-artist string.
		text2.setText("<unknown>".equals(album.artist) ? getResources().getString(R.string.unknown_artist) : album.artist);
		text3.setText(SongStrings.songCountText(getResources(), album.songCount));
		loader.loadAlbum(album, new CardPaletteColorizer(card, album), image, R.drawable.img_album, true, true);

		ripple.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AlbumActivity.class);
				// Album is Parcelable, so the whole record travels as the "album" extra.
				intent.putExtra("album", album);
				getContext().startActivity(intent);
			}
		});

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(getContext(), button);
				popup.inflate(R.menu.album_menu);
				popup.getMenu().findItem(R.id.artist).setVisible(artistItemVisible);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onMenuItem(album, item.getItemId());
						return true;
					}
				});
				popup.show();
			}
		});
	}

	/**
	 * Tag editing and the artist screen need no songs and return early; all other items load the
	 * album's songs first, so the chosen action waits on that loader.
	 */
	private void onMenuItem(final Album album, final int itemId) {
		if (itemId == R.id.edit_tag) {
			Intent intent = new Intent(getContext(), TagAlbumActivity.class);
			intent.putExtra("album", album);
			getContext().startActivity(intent);
			return;
		}

		if (itemId == R.id.artist) {
			new MediaLoaders.ArtistLoader(getContext(), album.artistId, 9) {
				@Override
				protected void onArtistLoaded(Artist artist) {
					// A null result opens nothing.
					if (artist != null) {
						Intent intent = new Intent(getContext(), ArtistActivity.class);
						intent.putExtra("artist", artist);
						getContext().startActivity(intent);
					}
				}
			}.executeOnExecutor(ThreadPools.serialExecutor);
			return;
		}

		new MediaLoaders.AlbumSongLoader(getContext(), album, 9) {
			@Override
			protected void onSongsLoaded(List<Song> songs) {
				new SongsAction() {
					@Override
					void prepareDelete(ContentResolver resolver) {
						// Runs inside the delete task after the user confirms, only with a
						// non-null resolver.
						MediaLibrary.deleteAlbumSongs(resolver, album);
					}

					@Override
					void deleted() {
						if (deleteListener != null) {
							deleteListener.onAlbumDeleted(album);
						}
					}
				}.run(getContext(), itemId, songs, album.name);
			}
		}.executeOnExecutor(ThreadPools.serialExecutor);
	}

	/**
	 * What a card's menu item does with the songs of its album or artist: play them, add them to
	 * the queue or a playlist, or delete them once the user confirms. ArtistsView uses it too.
	 */
	abstract static class SongsAction {

		abstract void prepareDelete(ContentResolver resolver);

		abstract void deleted();

		/**
		 * Picks the action by menu id; ids not listed do nothing. Adding to a playlist is skipped
		 * for an empty song list, while play and queue receive the list as it is.
		 */
		void run(final Context context, int itemId, List<Song> songs, String name) {
			if (itemId == R.id.play) {
				PlayQueueUtils.playSongFrom(context, songs, null);
			} else if (itemId == R.id.add2queue) {
				PlayQueueUtils.addToQueue(context, songs);
			} else if (itemId == R.id.add2playlist && !songs.isEmpty()) {
				new AddToPlaylistDialog(context, songs, name).show();
			} else if (itemId == R.id.delete) {
				new DeleteConfirmDialog(context, songs, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the songs the dialog returns rather than the list passed to run.
						new DeleteSongsTask(context, ((DeleteConfirmDialog) dialog).getSongs()) {
							@Override
							protected void onPrepareDelete(ContentResolver resolver) {
								// A null resolver skips the album- or artist-specific preparation,
								// but the task itself still goes on.
								if (resolver != null) {
									prepareDelete(resolver);
								}
							}

							@Override
							protected void onResult(Object result) {
								// deleted is called whatever the result object is.
								deleted();
							}
						}.executeOnExecutor(ThreadPools.serialExecutor);
					}
				}).show();
			}
		}
	}

	/**
	 * Told after a delete task for the album's songs reports its result.
	 */
	public interface OnAlbumDeleteListener {
		void onAlbumDeleted(Album album);
	}
}
