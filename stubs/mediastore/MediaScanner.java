package mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's media scanner: fills the media provider (MediaStoreProvider) from the
 * audio files on storage. A file's tags and length are read with jaudiotagger; its row is inserted,
 * or updated when its path is already known, and the row of a file that is gone is removed. A
 * folder is scanned file by file, and then loses the rows of its files that are gone. Files that
 * jaudiotagger cannot read are not audio and are skipped.
 */
public class MediaScanner {

	private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

	static {
		TAGGER_LOG.setLevel(Level.OFF);
	}

	private static final Pattern NUMBER = Pattern.compile("\\d+");

	private final ContentResolver resolver;

	public MediaScanner(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/** Scans a file or a whole folder; returns the content uri of a scanned audio file, else null. */
	public Uri scan(File file) {
		if (file.isDirectory()) {
			scanFolder(file);
			return null;
		}
		return scanFile(file);
	}

	private void scanFolder(File folder) {
		List<File> files = new ArrayList<File>();
		collect(folder, files);
		for (File file : files) {
			scanFile(file);
		}

		List<String> gone = new ArrayList<String>();
		Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA},
				MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{folder.getPath() + File.separator + '%'}, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					if (!new File(c.getString(0)).exists()) {
						gone.add(c.getString(0));
					}
				}
			} finally {
				c.close();
			}
		}
		for (String path : gone) {
			remove(path);
		}
	}

	private static void collect(File folder, List<File> files) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					collect(child, files);
				} else {
					files.add(child);
				}
			}
		}
	}

	private Uri scanFile(File file) {
		String path = file.getPath();
		if (!file.isFile()) {
			remove(path);
			return null;
		}

		ContentValues values = read(file);
		if (values == null) {
			return null;
		}
		values.put(MediaStore.Audio.Media.DATA, path);
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Audio.Media.SIZE, file.length());
		values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
		values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		if (values.getAsString(MediaStore.Audio.Media.TITLE) == null) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			values.put(MediaStore.Audio.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
		}
		if (values.getAsString(MediaStore.Audio.Media.ARTIST) == null) {
			values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
		}
		// an untagged album is named after its folder
		if (values.getAsString(MediaStore.Audio.Media.ALBUM) == null) {
			values.put(MediaStore.Audio.Media.ALBUM, file.getParentFile().getName());
		}

		long id = -1;
		Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
				MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					id = c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		if (id < 0) {
			return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		resolver.update(uri, values, null, null);
		return uri;
	}

	/**
	 * An audio file's length (DURATION, in ms) and its tags under the provider's column names, null
	 * where the file has none; null when jaudiotagger cannot read the file.
	 */
	public static ContentValues read(File file) {
		AudioFile audio;
		try {
			audio = AudioFileIO.read(file);
		} catch (Exception e) {
			return null;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DURATION, Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
		Tag tag = audio.getTag();
		values.put(MediaStore.Audio.Media.TITLE, text(tag, FieldKey.TITLE));
		values.put(MediaStore.Audio.Media.ARTIST, text(tag, FieldKey.ARTIST));
		values.put(MediaStore.Audio.Media.ALBUM, text(tag, FieldKey.ALBUM));
		values.put(MediaStore.Audio.Media.ALBUM_ARTIST, text(tag, FieldKey.ALBUM_ARTIST));
		values.put(MediaStore.Audio.Media.GENRE, genre(text(tag, FieldKey.GENRE)));
		values.put(MediaStore.Audio.Media.YEAR, number(text(tag, FieldKey.YEAR)));
		values.put(MediaStore.Audio.Media.TRACK, number(text(tag, FieldKey.TRACK)));
		return values;
	}

	private void remove(String path) {
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
	}

	private static String text(Tag tag, FieldKey key) {
		String value = null;
		if (tag != null) {
			try {
				value = tag.getFirst(key);
			} catch (Exception e) {
				value = null;
			}
		}
		return TextUtils.isEmpty(value) ? null : value.trim();
	}

	/** The leading number of a year ("2019-05-01") or track ("3/12"); null when there is none. */
	private static Integer number(String value) {
		if (value != null) {
			Matcher m = NUMBER.matcher(value);
			if (m.find()) {
				return Integer.valueOf(m.group());
			}
		}
		return null;
	}

	/** An ID3v1 genre number ("(13)" or "13") is stored by its name. */
	private static String genre(String value) {
		if (value != null && value.matches("\\(?\\d+\\)?")) {
			String name = GenreTypes.getInstanceOf().getValueForId(number(value));
			if (name != null) {
				return name;
			}
		}
		return value;
	}
}
