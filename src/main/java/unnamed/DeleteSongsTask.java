/*
 * Deletes the audio files behind a list of songs as a background ProgressTask. Before the task
 * runs, the songs are passed to the player of a MusicActivity context through addToQueue. In the
 * background, the subclass's onPrepareDelete receives the content resolver first, and then each
 * file is deleted. When a deletion fails, the code runs an external SD access check on API 23 and
 * later, or a media store insert-and-delete on older versions.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.draravel.play.MusicActivity;
import com.draravel.play.model.Song;

import java.io.File;
import java.util.List;

public abstract class DeleteSongsTask extends ProgressTask {

	protected final List<Song> songs;
	private final ContentResolver resolver;
	/**
	 * Null unless the context is a MusicActivity, in which case onPreExecute has a player to queue
	 * into.
	 */
	private final QueueController callback;

	public DeleteSongsTask(Context context, List<Song> songs) {
		super(context);
		this.resolver = context.getContentResolver();
		this.songs = songs;

		if (context instanceof MusicActivity) {
			callback = ((MusicActivity) context).getPlayer();
		} else {
			callback = null;
		}
	}

	/**
	 * Inserts a playlists row whose DATA is the path, then deletes the returned row; nothing is
	 * deleted when the insert yields null.
	 */
	private void removeFromMediaStore(final String path) {
		if (resolver != null) {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, path);
			values.put(MediaStore.Audio.Playlists.NAME, "playlist");

			final Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
		}
	}

	protected final Void deleteSongFiles(final Void... params) {

		// Only the first failed deletion blocks to wait for the user; later failures check access
		// without waiting.
		boolean firstRequest = true;
		if (songs == null) {
			return null;
		}

		onPrepareDelete(resolver);

		try {
			for (Song song : songs) {

				final String path = song.path;
				if (path != null) {
					final File file = new File(path);
					// Missing files are skipped silently; only an existing file that could not be
					// deleted triggers a fallback.
					if (file.exists() && !file.delete()) {
						if (Build.VERSION.SDK_INT >= 23) {
							if (firstRequest) {
								ExtSdUtils.checkExtSdAccess(getContext(), path, true);
								firstRequest = false;
							} else {
								ExtSdUtils.checkExtSdAccess(getContext(), path, false);
							}
						} else {
							removeFromMediaStore(path);
						}
					}
				}
			}
		} catch (Throwable t) {
			AppLog.logError("Error when delete song files in background: ", t);
		}

		return null;
	}

	protected abstract void onPrepareDelete(final ContentResolver resolver);

	@Override
	protected Object doInBackground(Object[] params) {
		return deleteSongFiles();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (callback != null) {
			callback.addToQueue(songs);
		}
	}
}
