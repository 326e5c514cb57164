package com.draravel.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a user does on a screen: finds a view by id name or text, opens a menu item, waits. */
final class Screens {

	private Screens() {
	}

	/** Lets the main looper and the app's background work run until the screen is still. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			Device.idle();
			Thread.sleep(20);
		}
		Device.idle();
	}

	/** Opens the main screen's tab of the given title or index, as a tap on it does. */
	static void tab(Activity main, String titleOrIndex) throws InterruptedException {
		android.support.design.widget.TabLayout tabs = main.findViewById(unnamed.R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (titleOrIndex.equals(String.valueOf(i)) || titleOrIndex.equalsIgnoreCase(String.valueOf(tabs.getTabAt(i).getText()))) {
				tabs.getTabAt(i).select();
			}
		}
		settle();
	}

	/** The songs' titles, in their order. */
	static java.util.List<String> titles(java.util.List<com.draravel.play.model.Song> songs) {
		java.util.List<String> titles = new java.util.ArrayList<>();
		for (com.draravel.play.model.Song song : songs) {
			titles.add(song.title);
		}
		return titles;
	}

	/** The first shown view whose id name or text is the given one, or its clickable parent. */
	static View find(View root, String idOrText) {
		View v = search(root, idOrText);
		if (v == null) {
			throw new AssertionError("no view " + idOrText);
		}
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static View search(View v, String idOrText) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() != View.NO_ID && v.getId() > 0) {
			try {
				if (v.getResources().getResourceEntryName(v.getId()).equals(idOrText)) return v;
			} catch (RuntimeException ignored) {
				// a generated id
			}
		}
		if (v instanceof TextView && idOrText.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = search(g.getChildAt(i), idOrText);
				if (found != null) return found;
			}
		}
		return null;
	}

	static View first(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = first(g.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Presses the device's back key, as a user who has touched the screen does: in touch mode no
	 * view holds the focus that would take the key first.
	 */
	static void back(Activity activity) throws InterruptedException {
		View decor = activity.getWindow().getDecorView();
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "ensureTouchMode",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Picks an options-menu item by its id name or its title, as a tap on it does. */
	static void menu(Activity activity, String idOrTitle) {
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		View bar = first(activity.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
		if (menu == null && bar != null) {
			// the app's toolbar, which fills its menu on the next frame; "Sort/Artist" picks in a submenu
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			menu = ((android.support.v7.widget.Toolbar) bar).getMenu();
			String[] path = idOrTitle.split("/");
			for (int p = 0; p < path.length - 1; p++) {
				android.view.MenuItem item = item(activity, menu, path[p]);
				menu.performIdentifierAction(item.getItemId(), 0);
				menu = item.getSubMenu();
			}
			android.view.MenuItem item = item(activity, menu, path[path.length - 1]);
			if (!item.expandActionView()) {
				menu.performIdentifierAction(item.getItemId(), 0);
			}
			return;
		}
		for (int i = 0; menu != null && i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			String name = item.getItemId() > 0 ? activity.getResources().getResourceEntryName(item.getItemId()) : "";
			if (name.equals(idOrTitle) || idOrTitle.contentEquals(String.valueOf(item.getTitle()))) {
				if (!item.expandActionView()) {
					activity.onOptionsItemSelected(item);
				}
				return;
			}
		}
		throw new AssertionError("no menu item " + idOrTitle);
	}

	private static android.view.MenuItem item(Activity activity, android.view.Menu menu, String idOrTitle) {
		for (int i = 0; menu != null && i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			String name = item.getItemId() > 0 ? activity.getResources().getResourceEntryName(item.getItemId()) : "";
			if (name.equals(idOrTitle) || idOrTitle.contentEquals(String.valueOf(item.getTitle()))) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + idOrTitle);
	}
}
