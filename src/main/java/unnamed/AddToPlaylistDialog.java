/*
 * Offers a list-based dialog for adding songs to a playlist: the existing playlists, plus a
 * leading "new playlist" entry. Picking an existing playlist inserts the songs right away. Picking
 * the new entry opens a naming dialog, then creates the playlist and fills it. Either way a toast
 * reports the result, and the optional listener is told when playlist contents may have changed.
 * The song list and playlist query are fixed when the dialog is built.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.model.Playlist;
import com.draravel.play.model.Song;

import java.util.List;


public class AddToPlaylistDialog extends BaseListDialog {

	/**
	 * Songs inserted into whichever playlist the user picks; the same list is used for both
	 * branches.
	 */
	private final List<Song> songs;
	private final Drawable addIcon;
	/**
	 * Queried once in the constructor, so playlists created while the dialog is open do not
	 * appear.
	 */
	private final List<Playlist> playlists;
	/**
	 * Passed on to the naming dialog when the user creates a new playlist.
	 */
	private final String subtitle;

	private final Drawable playlistIcon;

	/**
	 * Optional; null means nobody is told about changes.
	 */
	private OnPlaylistChangedListener listener;

	public AddToPlaylistDialog(Context context, List<Song> songs, String subtitle) {
		super(context);

		this.setCanceledOnTouchOutside(true);

		this.songs = songs;
		this.subtitle = subtitle;

		// The theme's primary text colour tints both icons, so they match the dialog text.
		playlists = MediaLibrary.queryPlaylists(context.getContentResolver());
		int color = AppUtils.getThemeAttrData(context, android.R.attr.textColorPrimary);
		addIcon = AppUtils.tintDrawable(context, R.drawable.ve_add, color);
		playlistIcon = AppUtils.tintDrawable(context, R.drawable.ve_playlist_mini, color);
	}

	public void setListener(OnPlaylistChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void setupList(final ListView listView) {

		// The "new playlist" row is a header view, not an adapter item, so it always sits at list
		// position 0 and shifts playlist positions by one.
		View item = LayoutInflater.from(getContext()).inflate(R.layout.list_entry, listView, false);
		TextView textView = (TextView) item.findViewById(R.id.text);
		ImageView imageView = (ImageView) item.findViewById(R.id.image);
		textView.setText(R.string.new_playlist);
		imageView.setImageDrawable(addIcon);

		listView.addHeaderView(item);

		listView.setAdapter(new PlaylistAdapter(getContext(), R.layout.list_entry, playlists));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int position, long paramLong) {

				// This dialog closes before either branch runs, so the naming dialog or toast
				// appears alone.
				AddToPlaylistDialog.this.dismiss();

				// Position 0 is the header row added in setupList.
				if (position == 0) {
					// The unwrapped base context is used for the follow-up dialog because this
					// dialog is already dismissed.
					NamePlaylistDialog dialog = new NamePlaylistDialog(unwrapContext(), R.string.new_playlist,
							getContext().getString(R.string.playlist_message), subtitle);
					dialog.setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = ((NamePlaylistDialog) dialog).getText();
							long id = MediaLibrary.createPlaylist(getContext().getContentResolver(), name);
							// A result of -1 means the playlist could not be created, so no insert
							// is attempted.
							if (id != -1) {
								int count = MediaLibrary.insertSongsToPlaylist(getContext().getContentResolver(), songs, id);
								if (count > 0) {
									Toast.makeText(getContext(), SongStrings.addSongToPlaylistText(
											getContext().getResources(), count, name), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_LONG).show();
								}
								// Here the listener fires whenever the playlist was created, even
								// if no songs were inserted, because an empty playlist still
								// changed the library.
								if (listener != null) {
									listener.onPlaylistChanged();
								}
							} else {
								Toast.makeText(getContext(), R.string.playlist_create_error, Toast.LENGTH_LONG).show();
							}
						}
					});
					// A null listener makes Cancel just close the naming dialog.
					dialog.setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), (DialogInterface.OnClickListener) null);
					dialog.show();
				} else {
					// getItemAtPosition on the ListView accounts for the header, so position 1
					// maps to playlists.get(0).
					Playlist playlist = (Playlist) paramAdapterView.getItemAtPosition(position);
					if (playlist != null) {
						int count = MediaLibrary.insertSongsToPlaylist(getContext().getContentResolver(), songs, playlist.id);
						if (count > 0) {
							Toast.makeText(getContext(),
									SongStrings.addSongToPlaylistText(getContext().getResources(), count, playlist.name),
									Toast.LENGTH_LONG).show();
							// On this branch the listener fires only when at least one song went
							// in.
							if (listener != null) {
								listener.onPlaylistChanged();
							}
						} else {
							Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});

	}

	@Override
	protected int getTitleRes() {
		return R.string.add_to_playlist;
	}

	@Override
	protected String getMessage() {
		return null;
	}

	/**
	 * Renders each playlist with the shared tinted playlist icon and its name, using a holder
	 * stored in the view tag.
	 */
	class PlaylistAdapter extends ArrayAdapterBase<Playlist> {

		public PlaylistAdapter(Context context, int textViewResourceId, List<Playlist> playlists) {
			super(context, textViewResourceId, playlists);
		}

		@Override
		protected View createView(ViewGroup parent, int position) {
			View item = super.createView(parent, position);
			PlaylistViewHolder holder = new PlaylistViewHolder();
			holder.titleView = (TextView) item.findViewById(R.id.text);
			holder.icon = (ImageView) item.findViewById(R.id.image);
			item.setTag(holder);
			return item;
		}

		@Override
		protected void bindView(View view, Context context, Playlist playlist) {
			// The tag set in createView avoids repeated findViewById calls when rows are recycled.
			PlaylistViewHolder holder = (PlaylistViewHolder) view.getTag();
			holder.icon.setImageDrawable(playlistIcon);
			holder.titleView.setText(playlist.name);
		}
	}

	class PlaylistViewHolder {
		private TextView titleView;
		private ImageView icon;
	}

	public interface OnPlaylistChangedListener {

		public void onPlaylistChanged();
	}
}
