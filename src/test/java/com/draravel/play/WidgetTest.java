package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.draravel.play.music.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetTest {

	/** The widget as the launcher shows it now. */
	private static View shown(AppWidgetManager manager, int id) throws Exception {
		Screens.settle();
		return shadowOf(manager).getViewFor(id);
	}

	/**
	 * The widget once it shows the named song, or after 15 s: the service updates it when the
	 * song's artwork has been read on the loader's threads.
	 */
	private static View shown(AppWidgetManager manager, int id, String song) throws Exception {
		View view = shown(manager, id);
		for (int i = 0; i < 50 && !song.contentEquals(((TextView) view.findViewById(R.id.name)).getText()); i++) {
			view = shown(manager, id);
		}
		return view;
	}

	@Test
	public void theWidgetShowsTheSongAndItsButtonsSendCommands() throws Exception {
		Activity main = Device.start(true).get();
		Screens.settle();
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		ShadowAppWidgetManager shadow = shadowOf(manager);
		int id = shadow.createWidget(MusicWidget.class, R.layout.widget);
		Device.resizeWidget(manager, id, 300, 80);

		// an empty queue: every control opens the main screen
		View view = shown(manager, id);
		assertEquals(main.getString(R.string.widget_initial_text), ((TextView) view.findViewById(R.id.name)).getText().toString());
		view.findViewById(R.id.play).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// a song from the Songs tab
		Screens.tab(main, "Songs");
		Screens.find(main.getWindow().getDecorView(), "Harbor").performClick();
		MusicService service = Device.service.get();
		view = shown(manager, id, "Harbor");
		assertEquals("Harbor", ((TextView) view.findViewById(R.id.name)).getText().toString());
		assertEquals("Ana Lima • Sea Songs • 3/6", ((TextView) view.findViewById(R.id.text)).getText().toString());
		assertEquals(main.getString(R.string.pause), String.valueOf(view.findViewById(R.id.play).getContentDescription()));

		view.findViewById(R.id.play).performClick();
		Device.idle();
		assertEquals(unnamed.PlaybackState.STATE_PAUSED, service.getState());
		view = shown(manager, id);
		view.findViewById(R.id.next).performClick();
		Device.idle();
		view = shown(manager, id, "Late Train");
		assertEquals("Late Train", ((TextView) view.findViewById(R.id.name)).getText().toString());
		view.findViewById(R.id.loop).performClick();
		Device.idle();
		assertEquals(unnamed.RepeatMode.REPEAT_ALL, service.getPlayQueue());
		view = shown(manager, id);
		assertEquals(main.getString(R.string.repeat_all), String.valueOf(view.findViewById(R.id.loop).getContentDescription()));

		// resized taller, the FULL layout gives n/m its own line; one row and narrow, THIN
		Device.resizeWidget(manager, id, 300, 200);
		view = shown(manager, id);
		assertEquals("4/6", ((TextView) view.findViewById(R.id.text1)).getText().toString());
		assertEquals("Bruno Reis • Night Walk", ((TextView) view.findViewById(R.id.text)).getText().toString());
		Device.resizeWidget(manager, id, 200, 80);
		view = shown(manager, id);
		assertEquals(null, view.findViewById(R.id.loop));
		assertEquals("Late Train", ((TextView) view.findViewById(R.id.name)).getText().toString());

		// the body opens the player
		view.findViewById(R.id.widget).performClick();
		assertEquals(PlayerActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
