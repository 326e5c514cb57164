package com.draravel.play.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The media-button receiver of the media session. A pressed media key is handed to MusicService,
 * whose media button callback maps it to a command (and counts headset hook clicks).
 */
public class MusicReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			context.startService(new Intent(intent).setClass(context, MusicService.class));
		}
	}
}
