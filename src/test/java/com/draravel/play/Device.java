package com.draravel.play;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mediastore.MediaScanner;
import mediastore.MediaStoreProvider;

/**
 * The device's part, which tests and the start install before the app runs: the media provider
 * (stubs/mediastore) filled by the media scanner from a copy of a music folder in the device's
 * storage (Music/ under Environment.getExternalStorageDirectory(), so deletes never touch the
 * folder given), and MediaPlayer's playback of those files at their scanned lengths. The app's
 * MediaScannerConnection.scanFile calls reach the same scanner through the provider's
 * "scan_file" call, as on a device; no shadow needs declaring.
 */
public final class Device {

	/** The sample audio files in the repository. */
	public static final File SAMPLES = new File(System.getProperty("basedir", "."), "samples/music");

	private Device() {
	}

	/** Installs the device's part and returns the music folder on the device's storage. */
	public static File install(final Application app, File musicDir) throws IOException {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File music = new File(Environment.getExternalStorageDirectory(), "Music").getCanonicalFile();
		copy(musicDir, music);
		new MediaScanner(app.getContentResolver()).scan(music);
		ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(app, source));
		return music;
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			File[] children = from.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(to, child.getName()));
				}
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** A file the provider knows plays for its scanned duration; any other source is unknown. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(Application app, DataSource source) {
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null);
		try {
			while (c.moveToNext()) {
				if (DataSource.toDataSource(c.getString(0)).equals(source)) {
					return new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0);
				}
			}
		} finally {
			c.close();
		}
		return null;
	}
}
