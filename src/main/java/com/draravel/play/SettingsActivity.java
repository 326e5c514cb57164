/*
 * Sets the settings title, fills the window's content with a SettingsFragment and names the
 * settings item as the current navigation entry.
 */
package com.draravel.play;

import android.os.Bundle;

import com.draravel.play.fragment.SettingsFragment;

import unnamed.R;

/**
 * The settings screen, opened from the drawer: it hosts SettingsFragment.
 */
public class SettingsActivity extends MusicActivity {

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		setTitle(R.string.settings);
		// Skipped on recreation, when the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	@Override
	protected int getCurrentNavigationId() {
		return R.id.settings;
	}
}
