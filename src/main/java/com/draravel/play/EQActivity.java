/*
 * Builds and drives an equalizer screen. At setup it checks which audio effects the device
 * reports, then restores the chosen preset name and band levels from EqualizerPrefs, falling back
 * to EqualizerPresets. It then builds the preset, reverb, bass, virtualizer and loudness panels,
 * plus one vertical bar and toggle per band. Control edits are written to EqualizerPrefs and
 * followed by applyEqualizer, which calls toggleShuffle on the player from getPlayer when there is
 * one. bandLevels, bandBars and bandSwitches are indexed by band and shared by the spinner, bar
 * and switch handlers, which rely on setupContent having set settings, config and the views first.
 */
package com.draravel.play;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.view.EQHView;
import com.draravel.play.view.EQSwitch;
import com.draravel.play.view.EQVView;

import java.text.DecimalFormat;
import java.util.Arrays;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.EqualizerPresets;
import unnamed.EqualizerPrefs;
import unnamed.FeatureDialog;
import unnamed.QueueController;
import unnamed.R;
import unnamed.SelectionListener;

public class EQActivity extends MusicActivity {

	/**
	 * Position in the preset spinner and in config.presetNames; it is set to config.presetCount
	 * when the stored name is "User".
	 */
	private short presetIndex;
	private EqualizerPresets config;
	private EqualizerPrefs settings;
	/**
	 * Working per-band levels, shown by formatDecibels as hundredths of a dB. They are reloaded on
	 * a spinner change and re-read from the bars after a band edit.
	 */
	private short[] bandLevels;

	private Spinner presetSpinner;

	/**
	 * Bass, virtualizer and reverb start as available and loudness as unavailable. These defaults
	 * stay when effects can't be queried or the API is below 18.
	 */
	private boolean bassAvailable = true;
	private boolean virtualAvailable = true;
	private boolean reverbAvailable = true;
	private boolean loudnessAvailable = false;

	private TextView toastView;
	private EQHView bassBar;
	private EQHView virtualBar;
	private EQHView loudnessBar;
	private EQVView[] bandBars;
	private EQSwitch bassSwitch;
	private EQSwitch virtualSwitch;
	private EQSwitch loudnessSwitch;
	private EQSwitch[] bandSwitches;
	private View maskView;
	/**
	 * Runs the delayed fade posted by showToastThenFade; showToast clears it so a pending fade
	 * can't hide a newer label.
	 */
	private Handler fadeHandler = new Handler();

	@Override
	protected void setupContent(final Bundle savedInstanceState) {
		setContentView(R.layout.eq);
		setTitle(R.string.equalizer);

		AudioEffect.Descriptor[] descriptorArray = null;
		// Any Throwable from queryEffects is logged and leaves descriptorArray null, which keeps
		// the defaults above.
		try {
			descriptorArray = AudioEffect.queryEffects();
		} catch (Throwable e) {
			AppLog.logException(e);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && descriptorArray != null) {
			// With a descriptor list, each effect is off unless a descriptor of its type is found.
			reverbAvailable = virtualAvailable = bassAvailable = false;
			for (AudioEffect.Descriptor descriptor : descriptorArray) {
				if (AudioEffect.EFFECT_TYPE_ENV_REVERB.equals(descriptor.type))
					reverbAvailable = true;

				if (AudioEffect.EFFECT_TYPE_VIRTUALIZER.equals(descriptor.type))
					virtualAvailable = true;

				if (AudioEffect.EFFECT_TYPE_BASS_BOOST.equals(descriptor.type))
					bassAvailable = true;

				// The loudness enhancer type is only checked on API 19 and up.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
				    AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER.equals(descriptor.type))
					loudnessAvailable = true;
			}
		}

		settings = new EqualizerPrefs(this);
		config = EqualizerPresets.getInstance(this);

		String currentEq = settings.getCurrentEqName();
		// Defaults to the first preset when the stored name is null or matches no preset name.
		presetIndex = 0;
		if ("User".equals(currentEq)) {
			presetIndex = config.presetCount;
		} else if (currentEq != null) {
			for (int i = 0; i < config.presetCount; i++, i = (short) i) {
				if (currentEq.equals(config.presetNames[i])) {
					presetIndex = (short) i;
					break;
				}
			}
		}

		// Stores the first preset's name when none was saved, so later reads of the current name
		// are non-null.
		if (currentEq == null) {
			settings.setCurrentEqName(config.presetNames[presetIndex]);
		}

		bandLevels = settings.getCurrentLevels();
		// With no stored levels, the chosen preset's levels are saved as current.
		if (bandLevels == null) {
			bandLevels = loadPresetBands(presetIndex);
			settings.setCurrentLevels(bandLevels);
		}

		// setupPanels creates presetSpinner and the effect views, then buildBandViews fills
		// eq_panel from bandLevels, which is non-null by this point.
		setupPanels();
		buildBandViews();
	}

	/**
	 * Returns a copy of the preset row, so edits to bandLevels never write into config's table.
	 * Any index past that table means the user preset: stored user levels or, if none,
	 * config.bandCount zeros.
	 */
	private short[] loadPresetBands(final short index) {
		short[] levels;
		if (index < config.presetBandLevels.length) {
			levels = Arrays.copyOf(config.presetBandLevels[index], config.presetBandLevels[index].length);
		} else {
			levels = settings.getUserLevels();
			if (levels == null) {
				levels = new short[config.bandCount];
			}
		}
		return levels;
	}

	@Override
	protected boolean isCastEnabled() {
		return false;
	}

	@Override
	protected int getCurrentNavigationId() {
		return R.id.equalizer;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.eq_menu, menu);

		// The switch sits inside the action view of the eq_switch menu item.
		SwitchCompat toggle = (SwitchCompat) menu.findItem(R.id.eq_switch).getActionView().findViewById(R.id.toolbar_switch);
		toggle.setChecked(isEqEnabled());
		toggle.setContentDescription(
				getString(R.string.equalizer) + " " + (isEqEnabled() ? getString(R.string.on) : getString(R.string.off)));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// The choice is stored only when AppUtils.initBaseApplication returns true.
				// Otherwise, turning the switch on is undone and a FeatureDialog is shown, while
				// turning it off does nothing.
				if (AppUtils.initBaseApplication(EQActivity.this)) {
					settings.setEnabled(isChecked);
					// The mask is visible while the equalizer is off.
					maskView.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
					Toast.makeText(buttonView.getContext(), getString(R.string.equalizer) + ": " +
					                                        getString(
							                                        isChecked ? R.string.on : R.string.off), Toast.LENGTH_LONG)
							.show();
					applyEqualizer();

					buttonView.setContentDescription(
							getString(R.string.equalizer) + " " + (isChecked ? getString(R.string.on) : getString(R.string.off)));
				} else if (isChecked) {
					buttonView.setChecked(false);
					new FeatureDialog(EQActivity.this, true, "Equalizer").show();
				}
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.volume) {
			// ADJUST_SAME with FLAG_SHOW_UI shows the system music volume panel without changing
			// the level.
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audioManager != null)
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		}

		return true;
	}

	private boolean isEqEnabled() {
		// Both checks must pass; a stored enabled flag alone doesn't count.
		return AppUtils.initBaseApplication(this) && settings.isEnabled();
	}

	/**
	 * The row gets a spacer before each band column, the left scale after the first spacer, and
	 * the right scale plus a trailing spacer after the last column. The weighted spacers share the
	 * free width evenly.
	 */
	private void buildBandViews() {
		LinearLayout eqBody = (LinearLayout) findViewById(R.id.eq_panel);
		LayoutInflater layoutInflater = LayoutInflater.from(this);

		int halfPadding = getResources().getDimensionPixelOffset(R.dimen.eq_smallest_padding);
		int barWidth = getResources().getDimensionPixelSize(R.dimen.eq_v_width);

		short minLevel = config.bandLevelRange[0];
		short maxLevel = config.bandLevelRange[1];

		// Integer division by 100, e.g. a range of -1500..1500 gives the labels "15" and "-15".
		String maxBand = Integer.toString(maxLevel / 100);
		String minBand = Integer.toString(minLevel / 100);

		bandBars = new EQVView[config.bandCount];
		bandSwitches = new EQSwitch[config.bandCount];

		// Caps the columns at bandLevels.length so bandLevels[idx] stays in range when stored
		// levels are shorter than config.bandCount.
		short bandCount = config.bandCount;
		if (bandLevels != null && bandCount > bandLevels.length) {
			bandCount = (short) bandLevels.length;
		}

		for (short idx = 0; idx < bandCount; idx++) {
			eqBody.addView(createSpacer());

			if (idx == 0)
				eqBody.addView(createScaleColumn(layoutInflater, maxBand, "0", minBand, true));

			LinearLayout column = new LinearLayout(this);
			column.setOrientation(LinearLayout.VERTICAL);
			column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			column.setGravity(Gravity.CENTER_HORIZONTAL);

			String label = config.bandFrequencies[idx];
			TextView designation = (TextView) layoutInflater.inflate(R.layout.eq_text, column, false);
			designation.setText(label);
			designation.setPadding(0, 0, 0, halfPadding);
			column.addView(designation);

			EQVView verticalBar = (EQVView) layoutInflater.inflate(R.layout.eq_bar, column, false);
			// Zero height with weight 1 makes the bar take the column height left after the label
			// and toggle.
			LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(barWidth, 0);
			barParams.weight = 1f;
			verticalBar.setLayoutParams(barParams);
			verticalBar.setMin(minLevel);
			verticalBar.setMax(maxLevel);
			verticalBar.setValue(bandLevels[idx]);
			verticalBar.setContentDescription(label + " " + formatDecibels(bandLevels[idx]));
			verticalBar.setOnValueChangedListener(new BandBarListener(idx, label));
			column.addView(verticalBar);
			bandBars[idx] = verticalBar;

			EQSwitch applyToggle = (EQSwitch) layoutInflater.inflate(R.layout.eq_btn, column, false);
			column.addView(applyToggle);
			// A band's toggle shows on for any nonzero level.
			applyToggle.setChecked(bandLevels[idx] != 0);
			applyToggle.setContentDescription(
					label + " " + (bandLevels[idx] != 0 ? getString(R.string.on) : getString(R.string.off)));
			applyToggle.setOnClickListener(new BandSwitchListener(idx, label));
			bandSwitches[idx] = applyToggle;

			eqBody.addView(column);

			if (idx == bandCount - 1) {
				eqBody.addView(createScaleColumn(layoutInflater, maxBand, "0", minBand, false));
				eqBody.addView(createSpacer());
			}
		}
	}

	private void setupPanels() {
		maskView = findViewById(R.id.eq_mask);
		// When disabled, the mask keeps its laid-out visibility and covers the controls.
		if (isEqEnabled()) {
			maskView.setVisibility(View.INVISIBLE);
		}

		toastView = (TextView) findViewById(R.id.toast);

		presetSpinner = (Spinner) findViewById(R.id.preset_spinner);
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item, config.presetDisplayNames);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(spinnerAdapter);
		presetSpinner.setSelection(presetIndex);

		presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position,
			                           final long id) {
				try {
					// Loads the chosen preset's levels and pushes them into the band views before
					// comparing with storage.
					presetIndex = (short) position;
					bandLevels = loadPresetBands(presetIndex);
					closeDrawerIfOpen();

					String selectedEq = settings.getCurrentEqName();
					short[] prevLevels = settings.getCurrentLevels();

					boolean hasModifications = false;

					// hasModifications ends true only when the loaded levels equal the stored
					// current levels entry by entry. For example, loaded {300,0} against stored
					// {300,0} gives true, and against {300,-200} gives false.
					if (prevLevels != null && bandLevels != null && bandLevels.length == prevLevels.length) {
						hasModifications = true;
						for (int i = 0; i < prevLevels.length; i++) {
							if (bandLevels[i] != prevLevels[i]) {
								hasModifications = false;
								break;
							}
						}
					}

					// Writes and applies unless the levels match and the stored name already
					// equals this preset's, so re-selecting the current preset changes nothing.
					if (!hasModifications || !TextUtils.equals(selectedEq, config.presetNames[presetIndex])) {
						settings.setCurrentEqName(config.presetNames[presetIndex]);
						settings.setCurrentLevels(bandLevels);
						applyEqualizer();
					}
				} catch (Throwable e) {
					// Any failure while switching presets is reported through showErrorById
					// instead of propagating.
					AppUtils.showErrorById(EQActivity.this, R.string.operation_failed, e, true);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parentView) {

			}
		});

		View reverbPanel = findViewById(R.id.reverb_panel);
		if (!reverbAvailable) {
			reverbPanel.setVisibility(View.GONE);
		} else {
			Spinner reverbSpinner = (Spinner) findViewById(R.id.reverb_spinner);
			String[] reverbOptions = getResources().getStringArray(R.array.reverb);
			ArrayAdapter<String> reverbAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, reverbOptions);
			reverbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			reverbSpinner.setAdapter(reverbAdapter);

			int reverbSelection = settings.getReverb();
			// A stored reverb index past the options falls back to the first option.
			if (reverbSelection >= reverbAdapter.getCount())
				reverbSelection = 0;
			reverbSpinner.setSelection(reverbSelection);
			reverbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position,
				                           final long id) {
					// Writes only when the position differs from the stored one, so echoing the
					// stored selection doesn't store or apply again.
					if (position != settings.getReverb()) {
						settings.setReverb(position);
						applyEqualizer();
					}
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parentView) {

				}
			});
		}

		View bassPanel = findViewById(R.id.bass_panel);
		if (!bassAvailable) {
			bassPanel.setVisibility(View.GONE);
		} else {
			bassBar = (EQHView) findViewById(R.id.bass_bar);
			bassSwitch = (EQSwitch) findViewById(R.id.bass_btn);
			// Range 0..1000 shown as a percent, e.g. 250 shows "25%".
			bassBar.setMin(0);
			bassBar.setMax(1000);
			int bassLevel = settings.getBass();
			bassBar.setValue(bassLevel);
			bassBar.setContentDescription(
					getString(R.string.bass_boost) + " " + formatPercent(bassLevel, 1000));
			bassSwitch.setChecked(bassLevel != 0);
			bassSwitch.setContentDescription(
					getString(R.string.bass_boost) + " " + (bassLevel != 0 ? getString(R.string.on) : getString(R.string.off)));

			// onSelected only previews the value in the toast; onDeselected stores it, applies it
			// and updates the switch and descriptions.
			bassBar.setOnValueChangedListener(new SelectionListener() {
				@Override
				public void onSelected(final int previous) {
					if (previous == 0)
						showToast(getString(R.string.off));
					else
						showToast(formatPercent(previous, 1000));
				}

				@Override
				public void onDeselected(final int deselected) {
					bassSwitch.setChecked(deselected != 0);
					fadeOutToast();
					settings.setBass(deselected);
					applyEqualizer();

					bassSwitch.setContentDescription(
							getString(R.string.bass_boost) + " " + (deselected != 0 ? getString(R.string.on) : getString(R.string.off)));

					bassBar.setContentDescription(
							getString(R.string.bass_boost) + " " + formatPercent(deselected, 1000));
				}
			});

			// Acts only when the switch is checked, and resets the bass to 0. An unchecked switch
			// turns on only after onDeselected reports a nonzero bar value.
			bassSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (bassSwitch.isChecked()) {
						bassSwitch.setChecked(false);
						bassBar.setValue(0);
						showToastThenFade(getString(R.string.off));
						settings.setBass(0);
						applyEqualizer();

						bassSwitch.setContentDescription(
								getString(R.string.bass_boost) + " " + getString(R.string.off));
						bassBar.setContentDescription(
								getString(R.string.bass_boost) + " 0%");
					}
				}
			});
		}

		View panel = findViewById(R.id.virtual_panel);
		if (!virtualAvailable) {
			panel.setVisibility(View.GONE);
		} else {
			virtualBar = (EQHView) findViewById(R.id.virtual_bar);
			virtualSwitch = (EQSwitch) findViewById(R.id.virtual_btn);
			virtualBar.setMin(0);
			virtualBar.setMax(1000);
			int virtualLevel = settings.getVirtualizer();
			virtualBar.setValue(virtualLevel);
			virtualBar.setContentDescription(
					getString(R.string.virtualizer) + " " + formatPercent(virtualLevel, 1000));
			virtualSwitch.setChecked(virtualLevel != 0);
			virtualSwitch.setContentDescription(
					getString(R.string.virtualizer) + " " + (virtualLevel != 0 ? getString(R.string.on) : getString(R.string.off)));
			// Same scheme as bass, but onSelected also updates the switch while the value is
			// previewed.
			virtualBar.setOnValueChangedListener(new SelectionListener() {
				@Override
				public void onSelected(final int previous) {
					virtualSwitch.setChecked(previous != 0);
					if (previous == 0)
						showToast(getString(R.string.off));
					else
						showToast(formatPercent(previous, 1000));
				}

				@Override
				public void onDeselected(final int deselected) {
					virtualSwitch.setChecked(deselected != 0);
					fadeOutToast();
					settings.setVirtualizer(deselected);
					applyEqualizer();

					virtualSwitch.setContentDescription(
							getString(R.string.virtualizer) + " " + (deselected != 0 ? getString(R.string.on) : getString(R.string.off)));
					virtualBar.setContentDescription(
							getString(R.string.virtualizer) + " " + formatPercent(deselected, 1000));
				}
			});

			// Acts only when checked: it zeroes the virtualizer bar and stored level.
			virtualSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (virtualSwitch.isChecked()) {
						virtualSwitch.setChecked(false);
						virtualBar.setValue(0);
						showToastThenFade(getString(R.string.off));
						settings.setVirtualizer(0);
						applyEqualizer();

						virtualSwitch.setContentDescription(
								getString(R.string.virtualizer) + " " + getString(R.string.off));
						virtualBar.setContentDescription(
								getString(R.string.virtualizer) + " 0%");
					}
				}
			});
		}

		View loudnessPanel = findViewById(R.id.loudness_panel);
		if (!loudnessAvailable) {
			loudnessPanel.setVisibility(View.GONE);
		} else {
			loudnessBar = (EQHView) findViewById(R.id.loudness_bar);
			loudnessSwitch = (EQSwitch) findViewById(R.id.loudness_btn);
			loudnessBar.setMin(0);
			// Range 0..2000 is shown through formatDecibels, e.g. 2000 shows "+20.0 dB" and 0
			// shows the off string.
			loudnessBar.setMax(2000);

			int loudnessLevel = settings.getLoudness();
			loudnessBar.setValue(loudnessLevel);
			loudnessBar.setContentDescription(
					getString(R.string.loudness_enhancer) + " " + (loudnessLevel != 0 ? formatDecibels(loudnessLevel) : getString(R.string.off)));
			loudnessSwitch.setChecked(loudnessLevel != 0);
			loudnessSwitch.setContentDescription(
					getString(R.string.loudness_enhancer) + " " + (loudnessLevel != 0 ? getString(R.string.on) : getString(R.string.off)));
			loudnessBar.setOnValueChangedListener(new SelectionListener() {
				@Override
				public void onSelected(final int previous) {
					loudnessSwitch.setChecked(previous != 0);
					if (previous == 0)
						showToast(getString(R.string.off));
					else
						showToast(formatDecibels(previous));
				}

				@Override
				public void onDeselected(final int deselected) {
					loudnessSwitch.setChecked(deselected != 0);
					settings.setLoudness(deselected);
					fadeOutToast();
					applyEqualizer();

					loudnessSwitch.setContentDescription(
							getString(R.string.loudness_enhancer) + " " + (deselected != 0 ? getString(R.string.on) : getString(R.string.off)));
					loudnessBar.setContentDescription(
							getString(R.string.loudness_enhancer) + " " + (deselected != 0 ? formatDecibels(deselected) : getString(R.string.off)));
				}
			});

			// Acts only when checked: it zeroes the loudness bar and stored level.
			loudnessSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (loudnessSwitch.isChecked()) {
						loudnessSwitch.setChecked(false);
						loudnessBar.setValue(0);
						showToastThenFade(getString(R.string.off));
						settings.setLoudness(0);
						applyEqualizer();

						loudnessSwitch.setContentDescription(
								getString(R.string.loudness_enhancer) + " " + (getString(R.string.off)));
						loudnessBar.setContentDescription(
								getString(R.string.loudness_enhancer) + " " + (getString(R.string.off)));
					}
				}
			});
		}
	}

	/**
	 * Fades the toast label over 400 ms only if it is visible; the end callback hides it.
	 */
	private void fadeOutToast() {
		if (toastView.getVisibility() == View.VISIBLE) {
			AlphaAnimation fadingAnimation = new AlphaAnimation(1, 0);
			fadingAnimation.setDuration(400);
			fadingAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {

				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					toastView.setVisibility(View.INVISIBLE);
					// Resets the view's alpha to 1 so the next showToast shows the label opaque.
					toastView.setAlpha(1);
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {

				}
			});
			toastView.startAnimation(fadingAnimation);
		}
	}

	/**
	 * Shows the label, then starts the fade after 400 ms unless a later showToast clears the
	 * pending callback.
	 */
	private void showToastThenFade(final String label) {
		showToast(label);

		fadeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fadeOutToast();
			}
		}, 400);
	}

	private void showToast(final String label) {
		// Drops every pending fade callback and stops any running fade first, so the new label
		// stays visible.
		fadeHandler.removeCallbacksAndMessages(null);
		toastView.clearAnimation();
		toastView.setText(label);
		toastView.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a scale column to match a band column's height. An empty top label lines up with the
	 * band labels. The max and min labels, each weighted 1, surround a wrap-content "0" label so
	 * zero sits at the vertical middle. A bottom spacer of small padding plus button width matches
	 * the toggle row. rightAligned is true for the scale to the left of the bars.
	 */
	@SuppressLint("RtlHardcoded")
	private LinearLayout createScaleColumn(final LayoutInflater layoutInflater, final String maxLabel, final String neutralLabel,
	                                       final String minLabel,
	                                       final boolean rightAligned) {
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		column.setGravity(rightAligned ? Gravity.RIGHT : Gravity.LEFT);
		int smallSpacing = getResources().getDimensionPixelOffset(R.dimen.eq_smallest_padding);
		int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.eq_scale_h_padding);
		if (rightAligned) {
			column.setPadding(0, 0, horizontalPadding, 0);
		} else {
			column.setPadding(horizontalPadding, 0, 0, 0);
		}

		int verticalPadding = getResources().getDimensionPixelOffset(R.dimen.eq_scale_v_padding);

		TextView firstDesignation = (TextView) layoutInflater.inflate(R.layout.eq_text, column, false);
		firstDesignation.setPadding(0, 0, 0, smallSpacing);
		column.addView(firstDesignation);

		TextView topMarker = (TextView) layoutInflater.inflate(R.layout.eq_text, column, false);
		LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		topParams.weight = 1;
		topMarker.setLayoutParams(topParams);
		topMarker.setText(maxLabel);
		topMarker.setPadding(0, verticalPadding, 0, 0);
		column.addView(topMarker);

		TextView centerMarker = (TextView) layoutInflater.inflate(R.layout.eq_text, column, false);
		centerMarker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		centerMarker.setText(neutralLabel);
		column.addView(centerMarker);

		TextView footerLabel = (TextView) layoutInflater.inflate(R.layout.eq_text, column, false);
		// Bottom gravity keeps the min label at the foot of its weighted space, mirroring the max
		// label at the top.
		footerLabel.setGravity(Gravity.BOTTOM);
		LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		footerParams.weight = 1;
		footerLabel.setLayoutParams(footerParams);
		footerLabel.setText(minLabel);
		footerLabel.setPadding(0, 0, 0, verticalPadding);
		column.addView(footerLabel);

		View buttonSpacer = new View(this);
		int buttonWidth = getResources().getDimensionPixelSize(R.dimen.eq_btn_width);
		buttonSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, smallSpacing + buttonWidth));
		column.addView(buttonSpacer);

		return column;
	}

	/**
	 * Pushes bandLevels into every band bar and switch, including their content descriptions, for
	 * config.bandCount bands. It does nothing while bandLevels is null.
	 */
	private void closeDrawerIfOpen() {
		if (bandLevels != null) {
			for (short i = 0; i < config.bandCount; i++) {
				short value = bandLevels[i];
				bandBars[i].setValue(value);
				bandSwitches[i].setChecked(value != 0);

                bandBars[i].setContentDescription(config.bandFrequencies[i] + " " + formatDecibels(value));

                bandSwitches[i].setContentDescription(config.bandFrequencies[i] + " " +
                        (value != 0 ? getString(R.string.on) : getString(R.string.off)));
			}
		}
	}

	private static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

	private static String formatDecibels(final int decibels) {
		// Levels are hundredths of a dB, e.g. 1500 gives "+15.0 dB", -300 gives "-3.0 dB", and -4
		// formats as "-0.0", which is shown as "0.0 dB".
		float dB = 1.0f * decibels / 100;
        StringBuilder sb = new StringBuilder();
        String formattedDb = decimalFormat.format(dB);
        if ("0.0".equals(formattedDb) || "-0.0".equals(formattedDb)) {
            sb.append("0.0");
        } else if (dB < 0) {
            sb.append(formattedDb);
        } else {
            sb.append("+").append(formattedDb);
        }
        sb.append(" dB");

        return sb.toString();
	}

	private static String formatPercent(final int value, final int maxValue) {
		// Rounds half up for non-negative values, e.g. 333 of 1000 gives 33.3 + 0.5 and shows
		// "33%", and 995 gives "100%".
		float percentage = (float) value / maxValue * 100.0f;
		return ((int) (percentage + 0.5f)) + "%";
	}

	/**
	 * Bound to one band's index and label. onSelected previews the level in the toast;
	 * onDeselected commits all bars through updateNetworkState and refreshes this band's
	 * descriptions.
	 */
	class BandBarListener implements SelectionListener {

		private final short bandIndex;
		private final String bandName;

		private BandBarListener(final short bandIndex, final String bandName) {
			this.bandIndex = bandIndex;
			this.bandName = bandName;
		}

		@Override
		public void onSelected(final int previous) {
			bandSwitches[bandIndex].setChecked(previous != 0);
			showToast(formatDecibels(previous));
		}

		@Override
		public void onDeselected(final int deselected) {
			bandSwitches[bandIndex].setChecked(deselected != 0);
			fadeOutToast();
			updateNetworkState();

            bandBars[bandIndex].setContentDescription(bandName + " " + formatDecibels(deselected));

            bandSwitches[bandIndex].setContentDescription(bandName + " " +
                    (deselected != 0 ? getString(R.string.on) : getString(R.string.off)));
		}

	}

	/**
	 * Copies every bar's value into bandLevels and saves it as both the user levels and the
	 * current levels. It stores the current preset's name before moving the spinner to its last
	 * entry. If that changes the position, the spinner callback then loads levels for that entry
	 * and records its name.
	 */
	private void updateNetworkState() {
		for (short i = 0; i < config.bandCount; i++) {
			bandLevels[i] = (short) bandBars[i].getValue();
		}

		settings.setUserLevels(bandLevels);
		settings.setCurrentLevels(bandLevels);
		settings.setCurrentEqName(config.presetNames[presetIndex]);
		presetSpinner.setSelection(config.presetNames.length - 1);
		applyEqualizer();
	}

	class BandSwitchListener implements View.OnClickListener {

		private final short bandIndex;
		private final String bandName;

		private BandSwitchListener(final short bandIndex, final String bandName) {
			this.bandIndex = bandIndex;
			this.bandName = bandName;
		}

		@Override
		public void onClick(final View v) {
			// Only a checked switch reacts: the band is zeroed, shown as "0.0 dB", and all bars
			// are committed like a bar release.
			EQSwitch bandSwitch = (EQSwitch) v;
			if (bandSwitch.isChecked()) {
				bandSwitch.setChecked(false);
				bandBars[bandIndex].setValue(0);
				String tag = formatDecibels(0);
				showToastThenFade(tag);
				updateNetworkState();

                bandBars[bandIndex].setContentDescription(bandName + " " + tag);

                bandSwitches[bandIndex].setContentDescription(bandName + " " + getString(R.string.off));
			}

		}

	}

	private void applyEqualizer() {
		// Applies by calling toggleShuffle on the player from getPlayer; without a player, stored
		// settings change but nothing else is called.
		QueueController context = getPlayer();
		if (context != null) {
			context.toggleShuffle();
		}
	}

	private View createSpacer() {
		// Zero width with weight 1 lets every spacer take an equal share of the row's free width.
		View spacer = new View(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		spacer.setLayoutParams(params);
		return spacer;
	}
}
