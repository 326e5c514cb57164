package com.draravel.play;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;

import com.draravel.play.music.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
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

	/** The storage permissions that MainActivity asks for. */
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** The running MusicService, as the device created it for the app's startService and bindService. */
	public static ServiceController<MusicService> service;

	private Device() {
	}

	/**
	 * Starts the app as a device's launcher does (MainApplication is already created by the
	 * runner): the device's part from the music folder named by -Dapp.music (default: the samples),
	 * MusicService created for the app's bindService, MainActivity through its launcher intent, and
	 * the user's answer to the storage request.
	 */
	public static ActivityController<MainActivity> start(boolean grantStorage) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		freshProcess();
		install(app, new File(System.getProperty("app.music", SAMPLES.getPath())));
		service = Robolectric.buildService(MusicService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				service.get().onBind(new Intent(app, MusicService.class)));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		stack.clear();
		stack.add(controller);
		idle();
		int[] results = new int[STORAGE.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = grantStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (grantStorage) {
			shadowOf(app).grantPermissions(STORAGE);
		}
		controller.get().onRequestPermissionsResult(1011, STORAGE, results);
		idle();
		return controller;
	}

	/**
	 * A new process: the artwork loader's process-wide caches (cover paths, found URLs, embedded-art
	 * flags, bitmaps and its Picasso) start empty, as they do when the app starts.
	 */
	private static void freshProcess() throws Exception {
		for (String name : new String[]{"albumUrls", "albumCoverPaths", "artistImageUrls", "embeddedArtFlags", "imageLoader", "bitmapCache"}) {
			java.lang.reflect.Field field = unnamed.ArtworkLoader.class.getDeclaredField(name);
			field.setAccessible(true);
			if (field.get(null) instanceof java.util.Map) {
				((java.util.Map<?, ?>) field.get(null)).clear();
			} else if (field.get(null) instanceof android.support.v4.util.LongSparseArray) {
				((android.support.v4.util.LongSparseArray<?>) field.get(null)).clear();
			} else {
				field.set(null, null);
			}
		}
	}

	/** The activities the app started, as the device's activity stack: the last one is shown. */
	private static final java.util.List<ActivityController<?>> stack = new java.util.ArrayList<>();

	/**
	 * The activity on top: activities that the app started are created and resumed first, and
	 * finished ones leave the stack, as the device's activity manager does.
	 */
	public static android.app.Activity top() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.getComponent() == null) {
				continue; // a system screen, such as the permission request, which the user answers elsewhere
			}
			try {
				Class<? extends android.app.Activity> type = Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Activity.class);
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).pause().stop();
				}
				stack.add(Robolectric.buildActivity(type, i).setup());
				shadowOf(Looper.getMainLooper()).idle();
			} catch (ClassNotFoundException e) {
				// another app's screen
			}
		}
		while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			stack.get(stack.size() - 1).restart().resume();
		}
		return stack.get(stack.size() - 1).get();
	}

	/** Runs what is due on the main looper, handing the service the commands that were sent to it. */
	public static void idle() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (service != null && new ComponentName(app, MusicService.class).equals(i.getComponent())) {
				service.get().onStartCommand(i, 0, 0);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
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
