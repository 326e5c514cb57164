/*
 * Holds three HmsTextView digits, one for the hour and two for the minutes, found after inflation
 * and given bold padding; setTime writes each as a plain decimal.
 */
package com.draravel.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.R;

/**
 * Shows the hours and minutes digits of the time picker.
 */
public class HmsView extends LinearLayout {

	private HmsTextView hoursOnes;
	private HmsTextView minutesTens;
	private HmsTextView minutesOnes;

	public HmsView(Context context) {
		this(context, null);
	}

	public HmsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		hoursOnes = (HmsTextView) findViewById(R.id.hours_ones);
		minutesTens = (HmsTextView) findViewById(R.id.minutes_tens);
		minutesOnes = (HmsTextView) findViewById(R.id.minutes_ones);

		// A digit view missing from the layout stays null and is skipped here and in setTime.
		if (hoursOnes != null) {
			hoursOnes.applyBoldPadding();
		}
		if (minutesTens != null) {
			minutesTens.applyBoldPadding();
		}
		if (minutesOnes != null) {
			minutesOnes.applyBoldPadding();
		}
	}

	/**
	 * HmsPicker passes one digit per argument; each value is written as given, with no zero
	 * padding.
	 */
	public void setTime(int hours, int minutesTens, int minutesOnes) {

		if (hoursOnes != null) {
			hoursOnes.setText(String.format("%d", hours));
		}

		if (this.minutesTens != null) {
			this.minutesTens.setText(String.format("%d", minutesTens));
		}

		if (this.minutesOnes != null) {
			this.minutesOnes.setText(String.format("%d", minutesOnes));
		}
	}
}
