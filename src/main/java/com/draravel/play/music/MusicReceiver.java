package com.draravel.play.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * The media-button receiver of the media session. A pressed media key is handed to MusicService
 * as its command intent ("com.draravel.play.cmd" with the "command" extra).
 */
public class MusicReceiver extends BroadcastReceiver {

	// The media keys and the service commands they give, as MusicService maps them; a headset
	// click plays or pauses.
	private static final int[] KEYS = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
	private static final String[] COMMANDS = {"play", "pause", "play_pause", "play_pause", "close", "next", "back"};

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}

		KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}

		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i] == keyEvent.getKeyCode()) {
				Intent serviceIntent = new Intent(context, MusicService.class);
				serviceIntent.setAction("com.draravel.play.cmd");
				serviceIntent.putExtra("command", COMMANDS[i]);
				context.startService(serviceIntent);
				return;
			}
		}
	}
}
