/*
 * Builds the settings list in code: onCreate calls buildPreferenceScreen, which creates a root
 * screen and fills six categories in a fixed order (general, view, artwork, playback, look and
 * feel, about). Boolean options come from createTogglePreference, which returns a checkbox styled
 * as a switch below Lollipop and a platform switch from Lollipop on. Most other rows are plain
 * preferences whose click listeners open an activity, a dialog or a store page. The artwork
 * toggles read each other's stored values, and their change listeners keep the dependent rows
 * enabled or disabled in step.
 */
package com.draravel.play.fragment;

import unnamed.R;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;

import com.draravel.play.ExcludeActivity;
import com.draravel.play.MusicActivity;

import java.lang.reflect.Field;
import java.util.Calendar;

import unnamed.AppUtils;
import unnamed.QueueController;
import unnamed.ScrobbleDialog;
import unnamed.TabDialog;
import unnamed.ThemePickerDialog;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * Returns a two-state preference bound to key, with the given title, summary and default. The
	 * default is stored under the key once the row joins the hierarchy, provided no value is
	 * stored there yet. Callers treat the result as a plain Preference, so both branches must set
	 * the same key, title, summary and default.
	 */
	private Preference createTogglePreference(String key, int titleId, int summaryId, boolean defValue) {
		TwoStatePreference pref;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CheckBoxPreference tmpPref = new CheckBoxPreference(getActivity());
			pref = tmpPref;

			try {
				// Writes the framework's private layout field directly. If the field is missing or
				// cannot be written, the catch falls back to the public setter, so the custom row
				// layout is applied either way.
				Field mLayoutResId = Preference.class.getDeclaredField("mLayoutResId");
				mLayoutResId.setAccessible(true);
				mLayoutResId.setInt(pref, R.layout.pref_item);
			} catch (Exception e) {
				tmpPref.setLayoutResource(R.layout.pref_item);
			}

			try {
				// Same pattern for the widget area, giving the checkbox the switch-like widget
				// layout, with the public setter as the fallback.
				Field mWidgetLayoutResId = Preference.class.getDeclaredField("mWidgetLayoutResId");
				mWidgetLayoutResId.setAccessible(true);
				mWidgetLayoutResId.setInt(pref, R.layout.pref_switch);
			} catch (Exception e) {
				tmpPref.setWidgetLayoutResource(R.layout.pref_switch);
			}

			tmpPref.setKey(key);
			tmpPref.setTitle(titleId);
			tmpPref.setSummary(summaryId);
			tmpPref.setDefaultValue(defValue);
		} else {
			SwitchPreference tmpPref = new SwitchPreference(getActivity());
			pref = tmpPref;

			tmpPref.setKey(key);
			tmpPref.setTitle(titleId);
			tmpPref.setSummary(summaryId);
			tmpPref.setDefaultValue(defValue);
		}

		return pref;
	}

	/**
	 * Each braced block below builds one category and its rows in the order they appear on screen.
	 * The blocks share nothing but rootScreen, so a category can be moved by moving its block.
	 */
	private PreferenceScreen buildPreferenceScreen() {
		PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(getActivity());

		{
			PreferenceCategory prefCat = new PreferenceCategory(getActivity());

			// Custom category and row layouts are applied only below Lollipop; from Lollipop on
			// the platform's default layouts are kept.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				prefCat.setLayoutResource(R.layout.pref_category);
			}

			prefCat.setTitle(R.string.general_settings);
			// The category is attached to the screen before any rows go into it, so each row joins
			// a hierarchy that already has a preference manager, which it needs to store defaults
			// and read saved values.
			rootScreen.addPreference(prefCat);

			Preference nomediaPref = new Preference(getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				nomediaPref.setLayoutResource(R.layout.pref_item);
			}
			nomediaPref.setTitle(R.string.exclude_folder);
			nomediaPref.setSummary(R.string.exclude_folder_desc);

			nomediaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), ExcludeActivity.class);
					startActivity(intent);
					return true;
				}
			});

			prefCat.addPreference(nomediaPref);
		}

		{
			PreferenceCategory prefCat = new PreferenceCategory(getActivity());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				prefCat.setLayoutResource(R.layout.pref_category);
			}

			prefCat.setTitle(R.string.view_settings);
			rootScreen.addPreference(prefCat);

			Preference tabsPref = new Preference(getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				tabsPref.setLayoutResource(R.layout.pref_item);
			}
			tabsPref.setTitle(R.string.change_tabs);
			tabsPref.setSummary(R.string.change_tabs_desc);

			tabsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new TabDialog(getActivity()).show();
					return true;
				}
			});

			prefCat.addPreference(tabsPref);
		}

		{
			PreferenceCategory prefCat = new PreferenceCategory(getActivity());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				prefCat.setLayoutResource(R.layout.pref_category);
			}

			prefCat.setTitle(R.string.artwork_settings);
			rootScreen.addPreference(prefCat);

			final Preference showArtwork = createTogglePreference("showArtwork", R.string.show_artwork, R.string.show_artwork_desc, true);
			final Preference downloadArtwork = createTogglePreference("downloadArtwork", R.string.download_artwork, R.string.download_artwork_desc, true);
			final Preference downloadOnlyWiFi = createTogglePreference("downloadWiFi", R.string.download_wifi, R.string.download_wifi_desc, true);
			final Preference lockScreenArtwork = createTogglePreference("lockScreenArtwork", R.string.lock_screen_artwork, R.string.lock_screen_artwork_desc, true);

			// Initial enabled state comes from the stored values, with true when a key is unset.
			// For example, showArtwork false disables all three other rows; showArtwork true with
			// downloadArtwork false leaves only downloadWiFi disabled.
			boolean show = getPreferenceManager().getSharedPreferences().getBoolean("showArtwork", true);
			downloadArtwork.setEnabled(show);
			downloadOnlyWiFi.setEnabled(show && getPreferenceManager().getSharedPreferences().getBoolean("downloadArtwork", true));
			lockScreenArtwork.setEnabled(show);

			showArtwork.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The change listener runs before the new value is saved, so it uses newValue
					// for its own key and reads the stored value only for the other key.
					// Boolean.TRUE.equals treats null or a non-Boolean value as false.
					downloadArtwork.setEnabled(Boolean.TRUE.equals(newValue));
					downloadOnlyWiFi.setEnabled(Boolean.TRUE.equals(newValue) &&
							getPreferenceManager().getSharedPreferences().getBoolean("downloadArtwork", true));
					lockScreenArtwork.setEnabled(Boolean.TRUE.equals(newValue));
					return true;
				}
			});

			downloadArtwork.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Mirror of the rule above: the Wi-Fi row is enabled only while both
					// downloading and showing artwork are on.
					downloadOnlyWiFi.setEnabled(Boolean.TRUE.equals(newValue) &&
							getPreferenceManager().getSharedPreferences().getBoolean("showArtwork", true));
					return true;
				}
			});

			prefCat.addPreference(showArtwork);
			prefCat.addPreference(downloadArtwork);
			prefCat.addPreference(downloadOnlyWiFi);
			prefCat.addPreference(lockScreenArtwork);
		}

		{
			PreferenceCategory prefCat = new PreferenceCategory(getActivity());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				prefCat.setLayoutResource(R.layout.pref_category);
			}

			prefCat.setTitle(R.string.playback_settings);
			rootScreen.addPreference(prefCat);

			// The gapless option is added only on Jelly Bean and later; on older devices the row
			// never appears and its default is never stored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Preference gaplessPlayback = createTogglePreference("gaplessPlayback", R.string.gapless_playback, R.string.gapless_playback_desc, true);
				gaplessPlayback.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Changing the option calls rewind on the host's player, but only when the
						// host is a MusicActivity whose getPlayer returns a controller; otherwise
						// the change is just saved.
						if (getActivity() instanceof MusicActivity) {
							QueueController controller = ((MusicActivity) getActivity()).getPlayer();
							if (controller != null) {
								controller.rewind();
							}
						}
						return true;
					}
				});
				prefCat.addPreference(gaplessPlayback);
			}

			Preference keepShuffle = createTogglePreference("keepShuffle", R.string.keep_shuffle, R.string.keep_shuffle_desc, true);
			Preference disableCarAutoplay = createTogglePreference("disableAutoplay", R.string.disable_car_autoplay, R.string.disable_car_autoplay_desc, false);

			Preference scrobblePref = new Preference(getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				scrobblePref.setLayoutResource(R.layout.pref_item);
			}
			scrobblePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new ScrobbleDialog(getActivity()).show();
					return true;
				}
			});
			scrobblePref.setTitle(R.string.scrobbling);
			scrobblePref.setSummary(R.string.scrobbling_via);
			// The row has a key and a string default but shows no toggle; the value under this key
			// is left to ScrobbleDialog.
			scrobblePref.setKey("scrobble");
			scrobblePref.setDefaultValue("auto");

			prefCat.addPreference(keepShuffle);
			prefCat.addPreference(disableCarAutoplay);
			prefCat.addPreference(scrobblePref);
		}

		{
			PreferenceCategory prefCat = new PreferenceCategory(getActivity());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				prefCat.setLayoutResource(R.layout.pref_category);
			}

			prefCat.setTitle(R.string.look_feel);
			rootScreen.addPreference(prefCat);

			Preference themePref = new Preference(getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				themePref.setLayoutResource(R.layout.pref_item);
			}
			themePref.setTitle(R.string.theme);
			themePref.setSummary(R.string.theme_desc);

			themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new ThemePickerDialog(getActivity()).show();
					return true;
				}
			});

			prefCat.addPreference(themePref);
		}

		{
			final PreferenceCategory prefCat = new PreferenceCategory(getActivity());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				prefCat.setLayoutResource(R.layout.pref_category);
			}

			prefCat.setTitle(R.string.about);
			rootScreen.addPreference(prefCat);

			Preference versionPref = new Preference(getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				versionPref.setLayoutResource(R.layout.pref_item);
			}
			versionPref.setTitle(R.string.version);
			versionPref.setSummary(AppUtils.getAppName(getActivity()) + " " + AppUtils.getAppVersionName(getActivity()));
			versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openMarketDetails(getActivity(), getActivity().getPackageName());
					return true;
				}
			});
			prefCat.addPreference(versionPref);

			Preference developerPref = new Preference(getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				developerPref.setLayoutResource(R.layout.pref_item);
			}
			developerPref.setTitle(R.string.developer);
			// The summary shows one year while the current year is at most the literal; after that
			// it shows a range from the literal to the current year.
			int year = Calendar.getInstance().get(Calendar.YEAR);
			developerPref.setSummary("© " + (year > 2017 ? "2017~" + year : "2017" ) + " Example Apps");
			developerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openDeveloperPage(getActivity());
					return true;
				}
			});
			prefCat.addPreference(developerPref);

			Preference feedbackPref = new Preference(getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				feedbackPref.setLayoutResource(R.layout.pref_item);
			}
			feedbackPref.setTitle(R.string.send_feedback);
			feedbackPref.setSummary(R.string.report_issue);
			feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// Any failure to open the store page, including no app to handle the
						// market URI, is caught and reported with the operation_failed message.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.musicplayer.premium"));
						startActivity(intent);
					} catch (Throwable e) {
						AppUtils.showErrorById(getActivity(), R.string.operation_failed, e, true);
					}

					return true;
				}
			});
			prefCat.addPreference(feedbackPref);

			// Ads Preference
			if (!AppUtils.initBaseApplication(getActivity())

					&& !AppUtils.isPackageInstalled(getActivity(), "com.draravel.tube")) {
				// This row is added only when AppUtils.initBaseApplication returns false and the
				// named package is not installed.
				Preference adsPref = new Preference(getActivity());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					adsPref.setLayoutResource(R.layout.pref_item);
				}
				adsPref.setIcon(R.drawable.ic_mv);
				adsPref.setTitle("Music Video Discovery");
				adsPref.setSummary(R.string.mv_desc);
				adsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							// The market URI is tried first; if no activity handles it, the web
							// store URL is tried, and any failure there is reported with the
							// operation_failed message.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=com.draravel.tube&referrer=utm_source%3Dpulsar"));
							startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.draravel.tube&referrer=utm_source%3Dpulsar"));
								startActivity(intent);
							} catch (Throwable e) {
								AppUtils.showErrorById(getActivity(), R.string.operation_failed, e, false);
							}
						}
						return true;
					}
				});
				prefCat.addPreference(adsPref);
			}
		}

		return rootScreen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is built after super.onCreate, because the preference manager it uses for the
		// root screen and stored values is set up during that call.
		setPreferenceScreen(buildPreferenceScreen());
	}
}
