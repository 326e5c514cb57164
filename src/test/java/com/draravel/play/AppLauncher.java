package com.draravel.play;

import android.graphics.Bitmap;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app inside Robolectric's sandbox for a person to look at, as a device would: not a
 * test (Surefire's *Test pattern skips it). After each step it prints the screen as a tree and
 * writes target/app-screen-N.png.
 *
 *   mvn -q test-compile exec:exec@launch -Dapp.actions="tab:Songs,click:Dawn,back" [-Dapp.storage=deny] [-Dapp.music=DIR]
 *   printf 'tab Songs\nclick Dawn\nquit\n' | mvn -q test-compile exec:java@launch-inproc -Dapp.interactive=true
 *
 * Actions: click:ID-or-TEXT, tab:N-or-TITLE, menu:ID-or-TITLE[/SUBMENU-ITEM], back, search:TEXT, wait:MS, tree, shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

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
			throw new IllegalStateException("app launch failed");
		}
		if (System.getProperty("maven.home") == null) {
			// a JVM of its own (exec:exec): the app's worker threads, such as playback's, end with it
			System.exit(0);
		}
	}

	private int shots;

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> controller = Device.start(!"deny".equals(System.getProperty("app.storage")));
		Screens.settle();
		System.out.println("Started " + controller.get().getComponentName().flattenToShortString()
				+ " on SDK " + android.os.Build.VERSION.SDK_INT);
		show();
		for (String a : System.getProperty("app.actions", "").split(",")) {
			if (!a.trim().isEmpty()) act(a.trim());
		}
		if (Boolean.getBoolean("app.interactive")) {
			System.out.println("actions: click X | tab X | menu X | back | search TEXT | wait MS | tree | shot | quit");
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
		switch (p[0]) {
			case "click":
				Screens.find(activity.getWindow().getDecorView(), arg).performClick();
				break;
			case "tab":
				Screens.tab(activity, arg);
				break;
			case "menu":
				Screens.menu(activity, arg);
				break;
			case "back":
				Screens.back(activity);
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
			case "tree":
				dump(activity.getWindow().getDecorView(), "");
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

	private void show() throws Exception {
		android.app.Activity activity = Device.top();
		dump(activity.getWindow().getDecorView(), "");
		Bitmap b = Screenshots.capture(activity);
		File f = Screenshots.writePng(b, "app-screen-" + (shots++) + ".png");
		System.out.println("screen: " + f.getAbsolutePath() + " (" + activity.getClass().getSimpleName() + ")");
	}

	private void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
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
		System.out.println(s);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
		}
	}
}
