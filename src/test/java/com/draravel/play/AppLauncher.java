package com.draravel.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.R;

/**
 * Starts the app inside Robolectric's sandbox for a person to look at, as a device would: not a
 * test (Surefire's *Test pattern skips it). After each step it prints the screen as a tree and
 * writes target/app-screen-N.png.
 *
 *   mvn -q test-compile exec:exec@launch -Dapp.actions="tab:Songs,click:Dawn,back" [-Dapp.storage=deny] [-Dapp.music=DIR]
 *   printf 'tab Songs\nclick Dawn\nquit\n' | mvn -q test-compile exec:java@launch-inproc -Dapp.interactive=true
 *
 * Actions: click:ID-or-TEXT[/ID-or-TEXT or /N], type:TEXT, scroll, tab:N-or-TITLE, menu:ID-or-TITLE[/SUBMENU-ITEM],
 * back, search:TEXT, wait:MS, tree, shot; outside the app: home, key:KEYCODE, widget[:ID], open:FILE, assistant:TEXT.
 * -Dapp.cast=true starts it on a device with Play services; -Dapp.artwork=DIR runs the web's artwork providers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppLauncher.Phone.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	/** The device the start runs on: CastTest's, with Play services, when -Dapp.cast=true. */
	public static class Phone extends Device.PlayServicesDevice {
		@Override
		boolean hasPlayServices() {
			return Boolean.getBoolean("app.cast");
		}
	}

	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0) {
			System.setProperty("app.actions", String.join(",", args));
		}
		// Robolectric's main thread inherits the daemon flag of the thread that starts the sandbox.
		Result[] result = new Result[1];
		Thread runner = new Thread(() -> result[0] = JUnitCore.runClasses(AppLauncher.class), "app-launcher");
		runner.setDaemon(true);
		runner.start();
		runner.join();
		for (Failure f : result[0].getFailures()) {
			System.err.println(f.getTrace());
		}
		if (!result[0].wasSuccessful()) {
			System.err.println("app launch failed");
		}
		// the app's worker threads, such as playback's timers, end with the run, in Maven's JVM too (exec:java)
		System.exit(result[0].wasSuccessful() ? 0 : 1);
	}

	private int shots;

	/** The last toast shown. */
	private android.widget.Toast toast;

	/** The home-screen widget once added, or 0. */
	private int widget;

	@Test
	public void run() throws Exception {
		String artwork = System.getProperty("app.artwork", "");
		if (!artwork.isEmpty()) {
			webArtwork(new File(artwork));
		}
		ActivityController<MainActivity> controller = Device.start(!"deny".equals(System.getProperty("app.storage")));
		Screens.settle();
		System.out.println("Started " + controller.get().getComponentName().flattenToShortString()
				+ " on SDK " + android.os.Build.VERSION.SDK_INT);
		show();
		for (String a : System.getProperty("app.actions", "").split(",")) {
			if (!a.trim().isEmpty()) act(a.trim());
		}
		if (Boolean.getBoolean("app.interactive")) {
			System.out.println("actions: click X | type TEXT | scroll | tab X | menu X | back | search TEXT | wait MS | tree | shot"
					+ " | home | key KEYCODE | widget [ID] | open FILE | assistant TEXT | quit");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
				if (!line.trim().isEmpty()) act(line.trim().replaceFirst(" ", ":"));
			}
		}
	}

	private void act(String action) throws Exception {
		String[] p = action.split(":", 2);
		String arg = p.length > 1 ? p[1] : "";
		System.out.println("> " + action);
		android.app.Activity activity = Device.top();
		View window = Screens.windows().get(0);
		switch (p[0]) {
			case "click":
				Screens.click(find(window, arg));
				break;
			case "type": {
				View field = window.findFocus() instanceof EditText ? window.findFocus() : Screens.first(window, EditText.class);
				((EditText) field).setText(arg);
				break;
			}
			case "scroll":
				Screens.swipeUp(window);
				break;
			case "tab":
				Screens.tab(activity, arg);
				break;
			case "menu":
				Screens.menu(activity, arg);
				break;
			case "back":
				Screens.key(window, KeyEvent.KEYCODE_BACK);
				break;
			case "search": {
				Screens.menu(activity, "menu_search");
				Screens.settle();
				SearchView search = (SearchView) Screens.first(activity.getWindow().getDecorView(), SearchView.class);
				search.setQuery(arg, true);
				break;
			}
			case "wait":
				ShadowLooper.idleMainLooper(Long.parseLong(arg), java.util.concurrent.TimeUnit.MILLISECONDS);
				break;
			case "home":
				Device.home();
				ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
				break;
			case "key":
				Device.mediaKey(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
				break;
			case "widget": {
				AppWidgetManager manager = AppWidgetManager.getInstance(activity.getApplication());
				if (widget == 0) {
					widget = shadowOf(manager).createWidget(MusicWidget.class, R.layout.widget);
					Device.resizeWidget(manager, widget, 300, 80);
				}
				if (!arg.isEmpty()) {
					Screens.click(find(shadowOf(manager).getViewFor(widget), arg));
				}
				break;
			}
			case "open":
				Device.view(new File(arg));
				break;
			case "assistant":
				Device.playFromSearch(arg);
				break;
			case "tree":
				dumpWindows();
				return;
			case "shot":
				break;
			default:
				System.out.println("unknown action " + action);
				return;
		}
		// the display's frames for half a second, so that animations (drawer, pager, menus) run
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			Screenshots.capture(Device.top());
		}
		Screens.settle();
		show();
	}

	/**
	 * The view in the window; with "ROW/VIEW" the view inside the row that shows ROW, and with
	 * "LIST/N" the list's or panel's Nth item (from 0), for items that show no text.
	 */
	private static View find(View window, String idOrText) {
		int slash = idOrText.lastIndexOf('/');
		try {
			return Screens.find(window, idOrText, true);
		} catch (AssertionError e) {
			if (slash < 0) throw e;
			View row = Screens.find(window, idOrText.substring(0, slash), true);
			String inside = idOrText.substring(slash + 1);
			return inside.matches("[0-9]+") ? ((ViewGroup) row).getChildAt(Integer.parseInt(inside)) : Screens.find(row, inside, true);
		}
	}

	private void show() throws Exception {
		android.app.Activity activity = Device.top();
		dumpWindows();
		Bitmap b = Screenshots.capture(activity);
		File f = Screenshots.writePng(b, "app-screen-" + (shots++) + ".png");
		System.out.println("screen: " + f.getAbsolutePath() + " (" + activity.getClass().getSimpleName() + ")");
		Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(100);
		if (n != null) {
			StringBuilder s = new StringBuilder("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
				s.append(" [").append(a.title).append(']');
			}
			System.out.println(s);
		}
		if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (widget != 0) {
			System.out.println("widget:");
			dump(shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget), "  ");
		}
	}

	/**
	 * The web's artwork providers with a catalogue of the image files in the folder, each named
	 * after the album or the artist it shows ("Sea Songs.jpg", "Bruno Reis.png"); the media
	 * provider, filled first, gives each album's artist.
	 */
	private static void webArtwork(File folder) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Device.install(app, new File(System.getProperty("app.music", Device.SAMPLES.getPath())));
		java.util.Map<String, File> catalogue = new java.util.HashMap<>();
		File[] images = folder.listFiles();
		for (File image : images == null ? new File[0] : images) {
			String name = image.getName().replaceFirst("\\.[^.]*$", "");
			Cursor c = app.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Audio.Albums.ARTIST}, MediaStore.Audio.Albums.ALBUM + "=?", new String[]{name}, null);
			while (c.moveToNext()) {
				catalogue.put("album:" + name + "/" + c.getString(0), image);
			}
			c.close();
			catalogue.put("artist:" + name, image);
		}
		artworkserver.CatalogueServer[] servers = Device.webArtwork(catalogue, catalogue);
		System.out.println("artwork providers: " + servers[0].address() + " " + servers[1].address() + ", " + catalogue.size() + " names");
	}

	/** Prints the windows of the screen, the activity's own first. */
	private void dumpWindows() {
		java.util.List<View> windows = Screens.windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			dump(windows.get(i), "");
		}
	}

	private void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE || Screens.offScreen(v)) return;
		StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException ignored) {
				// framework-internal id
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			s.append(" \"").append(((TextView) v).getText()).append('"');
		}
		if (v instanceof android.widget.Checkable) {
			s.append(((android.widget.Checkable) v).isChecked() ? " [x]" : " [ ]");
		}
		if (v.getContentDescription() != null) {
			s.append(" (").append(v.getContentDescription()).append(')');
		}
		System.out.println(s);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
		}
	}
}
