/*
 * Shows artists as cards with name, album count and song count, opening the artist on tap. Its
 * popup menu opens the tag editor directly; every other item loads the artist's songs on the
 * serial executor and runs AlbumsView.SongsAction with artist-specific deletion, reporting a
 * finished delete to the listener.
 */
package com.draravel.play.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draravel.play.ArtistActivity;
import com.draravel.play.TagArtistActivity;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;

import java.util.List;

import unnamed.CardGridView;
import unnamed.CardPaletteColorizer;
import unnamed.MediaLibrary;
import unnamed.MediaLoaders;
import unnamed.R;
import unnamed.SongStrings;
import unnamed.ThreadPools;

/**
 * The artist cards of the search screen. A card opens the artist; its menu plays the artist's
 * songs, adds them to the queue or a playlist, opens the tag editor or deletes them, and a
 * deletion is told to the listener.
 */
public class ArtistsView extends CardGridView<Artist> {

	/**
	 * Optional; when null a finished deletion is reported to no one.
	 */
	private OnArtistDeleteListener deleteListener;

	public ArtistsView(Context context, List<Artist> artists) {
		super(context);
		setItems(artists);
	}

	public void setOnArtistDeleteListener(OnArtistDeleteListener listener) {
		deleteListener = listener;
	}

	@Override
	protected void bindViews(final Artist artist, CardView card, RippleView ripple, ImageView image, final ImageView button, TextView text1, TextView text2, TextView text3) {
		// Resolved once so the card title and the playlist dialog's name agree; "<unknown>"
		// becomes the localized unknown-artist string.
		final String name = "<unknown>".equals(artist.name) ? getResources().getString(R.string.unknown_artist) : artist.name;
		text1.setText(name);
		text2.setText(SongStrings.albumCountText(getResources(), artist.albumCount));
		text3.setText(SongStrings.songCountText(getResources(), artist.songCount));
		loader.loadArtist(artist, new CardPaletteColorizer(card, artist), image, R.drawable.img_artist, true, true);

		ripple.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ArtistActivity.class);
				// The Parcelable artist record travels whole as the "artist" extra.
				intent.putExtra("artist", artist);
				getContext().startActivity(intent);
			}
		});

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(getContext(), button);
				popup.inflate(R.menu.artist_menu);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onMenuItem(artist, name, item.getItemId());
						return true;
					}
				});
				popup.show();
			}
		});
	}

	/**
	 * Unlike AlbumsView there is no artist item, so only edit_tag skips loading songs.
	 */
	private void onMenuItem(final Artist artist, final String name, final int itemId) {
		if (itemId == R.id.edit_tag) {
			Intent intent = new Intent(getContext(), TagArtistActivity.class);
			intent.putExtra("artist", artist);
			getContext().startActivity(intent);
			return;
		}

		new MediaLoaders.ArtistSongLoader(getContext(), artist, 9) {
			@Override
			protected void onSongsLoaded(List<Song> songs) {
				// Shares AlbumsView's dispatch, so play, queue, playlist and delete behave the
				// same for an artist's songs.
				new AlbumsView.SongsAction() {
					@Override
					void prepareDelete(ContentResolver resolver) {
						// Invoked from the delete task only when it provides a resolver.
						MediaLibrary.deleteArtistSongs(resolver, artist);
					}

					@Override
					void deleted() {
						// Called after the delete task reports its result, whatever it was.
						if (deleteListener != null) {
							deleteListener.onArtistDeleted(artist);
						}
					}
				}.run(getContext(), itemId, songs, name);
			}
		}.executeOnExecutor(ThreadPools.serialExecutor);
	}

	public interface OnArtistDeleteListener {
		void onArtistDeleted(Artist artist);
	}
}
