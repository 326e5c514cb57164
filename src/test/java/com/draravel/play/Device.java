package com.draravel.play;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;

import com.draravel.play.music.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import mediastore.MediaScanner;
import mediastore.MediaStoreProvider;

/**
 * The device's part, which tests and the start install before the app runs: the media provider
 * (stubs/mediastore) filled by the media scanner from a copy of a music folder in the device's
 * storage (Music/ under Environment.getExternalStorageDirectory(), so deletes never touch the
 * folder given). Any audio file on storage plays in MediaPlayer for its own length, and
 * MediaMetadataRetriever gives its tags (MetadataRetriever, declared in robolectric.properties),
 * both read by the media scanner. The app's MediaScannerConnection.scanFile calls reach the same
 * scanner through the provider's "scan_file" call, and its scan broadcasts for a file through
 * the device's receiver, as on a device. It lists the audio effects that the equalizer offers.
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

	/** The device's MediaMetadataRetriever: a file's title, artist, album and length, as the media scanner reads them. */
	@Implements(MediaMetadataRetriever.class)
	public static class MetadataRetriever extends ShadowMediaMetadataRetriever {

		private File file;

		@Implementation
		@Override
		protected void setDataSource(Context context, Uri uri) {
			super.setDataSource(context, uri);
			file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
		}

		@Implementation
		@Override
		protected String extractMetadata(int keyCode) {
			ContentValues tags = file == null ? null : MediaScanner.read(file);
			if (tags == null) {
				return super.extractMetadata(keyCode);
			}
			switch (keyCode) {
				case MediaMetadataRetriever.METADATA_KEY_TITLE:
					return tags.getAsString(MediaStore.Audio.Media.TITLE);
				case MediaMetadataRetriever.METADATA_KEY_ARTIST:
					return tags.getAsString(MediaStore.Audio.Media.ARTIST);
				case MediaMetadataRetriever.METADATA_KEY_ALBUM:
					return tags.getAsString(MediaStore.Audio.Media.ALBUM);
				case MediaMetadataRetriever.METADATA_KEY_DURATION:
					return tags.getAsString(MediaStore.Audio.Media.DURATION);
				default:
					return super.extractMetadata(keyCode);
			}
		}
	}

	/**
	 * The app on a device that has Play services, as a device has them before the app's process
	 * starts: the Play services and Play Store packages, both signed with the AOSP test key that
	 * play-services-base accepts. The process starts with no cached answer, and the cast server
	 * tells the receiver the loopback address, where the cast stand-in's receiver runs.
	 */
	public static class PlayServicesDevice extends MainApplication {
		@Override
		public void onCreate() {
			newProcess();
			if (hasPlayServices()) {
				byte[] cert = certificate("gms-certs/aosp-testkey.pem");
				shadowOf(getPackageManager()).installPackage(packageInfo("com.google.android.gms", 19000000, cert));
				if (hasPlayStore()) {
					shadowOf(getPackageManager()).installPackage(packageInfo("com.android.vending", 83000000, cert));
				}
			}
			super.onCreate();
			android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putString("castHost", "127.0.0.1").commit();
		}

		boolean hasPlayServices() {
			return true;
		}

		boolean hasPlayStore() {
			return true;
		}
	}

	private static PackageInfo packageInfo(String name, int versionCode, byte[] cert) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = versionCode;
		info.signatures = new Signature[]{new Signature(cert)};
		return info;
	}

	private static byte[] certificate(String resource) {
		InputStream in = Device.class.getClassLoader().getResourceAsStream(resource);
		String pem = new Scanner(in, "US-ASCII").useDelimiter("\\A").next();
		return Base64.decode(pem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
	}

	/** AppUtils keeps the Play services answer for the life of the process; each app is a new process. */
	static void newProcess() {
		org.robolectric.util.ReflectionHelpers.setStaticField(unnamed.AppUtils.class, "playServicesAvailable", null);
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
		// the device's media scanner takes the scan broadcast for a file
		IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scan.addDataScheme("file");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				new MediaScanner(context.getContentResolver()).scan(new File(intent.getData().getPath()));
			}
		}, scan, Context.RECEIVER_EXPORTED);
		audioEffects(AudioEffect.EFFECT_TYPE_ENV_REVERB, AudioEffect.EFFECT_TYPE_BASS_BOOST, AudioEffect.EFFECT_TYPE_VIRTUALIZER,
				AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER);
		service = Robolectric.buildService(MusicService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				service.get().onBind(new Intent(app, MusicService.class)));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		stack.clear();
		stack.add(controller);
		left = false;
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

	/** The audio effects that the device lists, in place of those it listed before. */
	static void audioEffects(UUID... types) {
		ShadowAudioEffect.reset();
		for (UUID type : types) {
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
					AudioEffect.EFFECT_INSERT, type.toString(), "device"));
		}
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

	/** Whether the user has left the app for the home screen. */
	private static boolean left;

	/** The user leaves the app for the home screen: the activity on top is paused and stopped. */
	static void home() {
		if (!left) {
			stack.get(stack.size() - 1).pause().stop();
			left = true;
		}
		idle();
	}

	/**
	 * The activity on top: activities that the app started are created and resumed first (a
	 * single-top one that is already on top, and not finishing, gets the intent instead), and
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
				ActivityController<?> last = stack.get(stack.size() - 1);
				if (last.get().getClass() == type && !last.get().isFinishing() && app.getPackageManager().getActivityInfo(i.getComponent(), 0).launchMode
						== android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
					if (left) {
						last.restart();
					}
					last.newIntent(i);
					if (left) {
						last.resume();
					}
				} else {
					if (!left) {
						last.pause().stop();
					}
					stack.add(Robolectric.buildActivity(type, i).setup());
				}
				left = false;
				shadowOf(Looper.getMainLooper()).idle();
			} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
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

	/** A headset's or media key's press, which the system sends to the app's media button receiver. */
	static void mediaKey(int code) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), com.draravel.play.music.MusicReceiver.class));
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	/** Another app asks the system to view an audio file, which starts the player; returns the screen on top. */
	static android.app.Activity view(File file) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg")
				.setClass(app, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		android.app.Activity top = top();
		Screens.settle();
		return top;
	}

	/** The assistant asks the app to play what the user said. */
	static void playFromSearch(String query) throws Exception {
		playFromSearch(query, new android.os.Bundle());
	}

	/** The assistant asks the app to play what the user said, with the artist, album or focus it heard. */
	static void playFromSearch(String query, android.os.Bundle extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtras(extras).putExtra(android.app.SearchManager.QUERY, query)
				.setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		top();
		Screens.settle();
	}

	/** The launcher resizes the widget: its new options reach the provider. */
	static void resizeWidget(android.appwidget.AppWidgetManager manager, int id, int minWidth, int minHeight) {
		android.os.Bundle options = new android.os.Bundle();
		options.putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		options.putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
		manager.updateAppWidgetOptions(id, options);
		Intent changed = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.setClass(RuntimeEnvironment.getApplication(), MusicWidget.class)
				.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
		RuntimeEnvironment.getApplication().sendBroadcast(changed);
		idle();
	}

	/**
	 * The web's artwork providers (stubs/artworkserver) on the loopback address with the given
	 * catalogues, the app's settings pointed at them, and the device on Wi-Fi; returns the two servers.
	 */
	static artworkserver.CatalogueServer[] webArtwork(Map<String, File> spotify, Map<String, File> itunes) throws IOException {
		artworkserver.CatalogueServer[] servers = {new artworkserver.SpotifyServer(spotify), new artworkserver.ITunesServer(itunes)};
		Application app = RuntimeEnvironment.getApplication();
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("spotifyServer", servers[0].address()).putString("itunesServer", servers[1].address()).commit();
		android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		return servers;
	}

	/** Installs the device's part and returns the music folder on the device's storage. */
	public static File install(final Application app, File musicDir) throws IOException {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File music = new File(Environment.getExternalStorageDirectory(), "Music").getCanonicalFile();
		copy(musicDir, music);
		new MediaScanner(app.getContentResolver()).scan(music);
		ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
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

	/** An audio file plays for its length; any other source is unknown. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String path = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
		ContentValues tags = MediaScanner.read(new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path));
		return tags == null ? null : new ShadowMediaPlayer.MediaInfo(tags.getAsInteger(MediaStore.Audio.Media.DURATION), 0);
	}
}
