/*
 * Application setup that reports a non-pro build and disables debug logging.
 */
package com.draravel.play;

import unnamed.AppLog;

public class MainApplication extends BaseApplication {

	@Override
	public boolean isProVersion() {
		return false;
	}

	@Override
	public void onCreate() {
		AppLog.debugEnabled = false;
		super.onCreate();
	}
}
