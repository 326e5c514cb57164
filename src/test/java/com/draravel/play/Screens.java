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

	/** The first shown view whose id name, text or description is the given one, or its clickable parent (a list's row). */
	static View find(View root, String idOrText) {
		return find(root, idOrText, false);
	}

	/** As find, and with onScreen the views that a pager or a list keeps out of sight are skipped. */
	static View find(View root, String idOrText, boolean onScreen) {
		View v = search(root, idOrText, onScreen);
		if (v == null) {
			throw new AssertionError("no view " + idOrText);
		}
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Taps the view as a finger does: a text field takes the focus, and a list's row that doesn't
	 * take the tap itself is the list's item click. A disabled view takes no tap.
	 */
	static void click(View v) {
		if (!v.isEnabled()) {
			return;
		}
		if (v instanceof android.widget.EditText) {
			v.requestFocus();
		} else if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
	}

	/**
	 * The windows of the activity on top, the topmost first: its popups and dialogs, then its own.
	 * A window belongs to the activity when its token is the activity's or another such window's.
	 */
	static java.util.List<View> windows() {
		View decor = Device.top().getWindow().getDecorView();
		java.util.Set<android.os.IBinder> tokens = new java.util.HashSet<>();
		tokens.add(Device.top().getWindow().getAttributes().token);
		java.util.LinkedList<View> shown = new java.util.LinkedList<>();
		java.util.List<View> roots = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
		for (View root : roots) {
			if (root == decor || root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
					&& tokens.contains(((android.view.WindowManager.LayoutParams) root.getLayoutParams()).token)) {
				tokens.add(root.getWindowToken());
				if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) {
					shown.addFirst(root);
				}
			}
		}
		return shown;
	}

	/** Whether the view is in a window but out of its sight, as a pager's other pages are. */
	static boolean offScreen(View v) {
		return v.isAttachedToWindow() && !v.getGlobalVisibleRect(new android.graphics.Rect());
	}

	private static View search(View v, String idOrText, boolean onScreen) {
		if (v.getVisibility() != View.VISIBLE || onScreen && offScreen(v)) return null;
		if (v.getId() != View.NO_ID && v.getId() > 0) {
			try {
				if (v.getResources().getResourceEntryName(v.getId()).equals(idOrText)) return v;
			} catch (RuntimeException ignored) {
				// a generated id
			}
		}
		if (v instanceof TextView && idOrText.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
		if (idOrText.contentEquals(String.valueOf(v.getContentDescription()))) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = search(g.getChildAt(i), idOrText, onScreen);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A finger swipes up across the middle of the view and lets go. */
	static void swipeUp(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int type = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 10 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
			android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + i * 20, type, v.getWidth() / 2f, v.getHeight() * (0.75f - i * 0.05f), 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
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
		key(activity.getWindow().getDecorView(), android.view.KeyEvent.KEYCODE_BACK);
	}

	/**
	 * Sends a key through the window as the device does: the window's views before the input
	 * method (an open search field), then the window's callback (AppCompat's, then the activity's).
	 */
	static void key(View window, int code) throws InterruptedException {
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(window.getViewRootImpl(), "ensureTouchMode",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
			android.view.KeyEvent key = new android.view.KeyEvent(action, code);
			if (!window.dispatchKeyEventPreIme(key)) {
				window.dispatchKeyEvent(key);
			}
		}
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
