/*
 * A keypad that builds a value of up to three digits, each new key shifting earlier digits one
 * place up, as on a calculator. digits holds them with index 0 newest; getTime reads index 2 as
 * hours and indices 1 and 0 as tens and ones of minutes. Each digit or delete key refreshes the
 * HmsView, shows or hides the delete button and notifies the listener; a long press on delete
 * clears everything. onFinishInflate must run first, since it finds timeView and wires the
 * buttons.
 */
package com.draravel.play.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import unnamed.AppUtils;
import unnamed.R;

public class HmsPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
	public interface OnValueChangedListener {
		void onValueChanged(int time);
	}

	// 3 digits on the clock.
	private int digitCount = 3;

	/**
	 * Indexed by the digit each button enters.
	 */
	private final Button[] keyButtons = new Button[10];

	private HmsView timeView;

	private OnValueChangedListener valueListener;

	private int[] digits = new int[digitCount];
	/**
	 * Index of the highest filled slot in digits, -1 when nothing has been entered.
	 */
	private int digitPosition = -1;
	private ImageButton deleteButton;

	public HmsPicker(Context context) {
		this(context, null);
	}

	public HmsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.timer_picker, this);
	}

	/**
	 * A zero while the value is still zero is dropped, so leading zeros take no slot; with three
	 * digits held, further keys are ignored. Example: keys 1, 3, 0 give [1,0,0], [3,1,0], then
	 * [0,3,1], read as 1 hour 30 minutes, 90.
	 */
	private void pushDigit(int digit) {
		if (digit == 0 && getTime() == 0) {
			return;
		}

		if (digitPosition < digitCount - 1) {
			for (int i = digitPosition; i >= 0; i--) {
				digits[i + 1] = digits[i];
			}
			digitPosition++;
			digits[0] = digit;
		}
	}

	private void notifyValueChanged() {
		if (valueListener != null) {
			valueListener.onValueChanged(getTime());
		}
	}

	public void updateDeleteButton() {
		boolean enabled = digitPosition != -1;

		if (deleteButton != null) {
			deleteButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		}
	}

	protected void handleKey(View v) {
		// Only number keys carry this tag, so a null tag marks the delete button or another view.
		Integer tag = (Integer) v.getTag(R.id.numbers_key);
		if (tag != null) {
			pushDigit(tag);
		} else if (v == deleteButton && digitPosition >= 0) {
			// Shifts the digits back toward index 0 and clears the vacated top slot, undoing the
			// last key: [0,3,1] becomes [3,1,0].
			for (int i = 0; i < digitPosition; i++) {
				digits[i] = digits[i + 1];
			}
			digits[digitPosition] = 0;
			digitPosition--;
		}

		updateTimeView();
		updateDeleteButton();
		notifyValueChanged();
	}

	public void clearValue() {
		for (int i = 0; i < digitCount; i++) {
			digits[i] = 0;
		}

		digitPosition = -1;
		updateTimeView();
		updateDeleteButton();
		notifyValueChanged();
	}

	protected void updateTimeView() {
		timeView.setTime(digits[2], digits[1], digits[0]);
	}
	
	/**
	 * Returns the time in minutes.
	 */
	public int getTime() {
		return digits[2] * 60 + digits[1] * 10 + digits[0];
	}

	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		handleKey(v);
		updateDeleteButton();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View numberPadFirst = findViewById(R.id.first);
		View numberPadSecond = findViewById(R.id.second);
		View numberPadThird = findViewById(R.id.third);
		View numberPadFourth = findViewById(R.id.fourth);

		// initialize time and delete buttons.
		timeView = (HmsView) findViewById(R.id.hms_text);
		deleteButton = (ImageButton) findViewById(R.id.delete);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnLongClickListener(this);
		Drawable modeImage = getResources().getDrawable(R.drawable.ic_delete).mutate();

		int color = AppUtils.getThemeAttrData(getContext(), R.attr.textPrimary);

		modeImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		deleteButton.setImageDrawable(modeImage);

		keyButtons[1] = (Button) numberPadFirst.findViewById(R.id.key_left);
		keyButtons[2] = (Button) numberPadFirst.findViewById(R.id.key_middle);
		keyButtons[3] = (Button) numberPadFirst.findViewById(R.id.key_right);
		keyButtons[4] = (Button) numberPadSecond.findViewById(R.id.key_left);
		keyButtons[5] = (Button) numberPadSecond.findViewById(R.id.key_middle);
		keyButtons[6] = (Button) numberPadSecond.findViewById(R.id.key_right);
		keyButtons[7] = (Button) numberPadThird.findViewById(R.id.key_left);
		keyButtons[8] = (Button) numberPadThird.findViewById(R.id.key_middle);
		keyButtons[9] = (Button) numberPadThird.findViewById(R.id.key_right);

		// The bottom row offers 0 in the middle; its side keys are disabled and get no listener.
		keyButtons[0] = (Button) numberPadFourth.findViewById(R.id.key_middle);
		((Button) numberPadFourth.findViewById(R.id.key_left)).setEnabled(false);
		((Button) numberPadFourth.findViewById(R.id.key_right)).setEnabled(false);

		for (int i = 0; i < 10; i++) {
			keyButtons[i].setOnClickListener(this);

			keyButtons[i].setText(String.format("%d", i));
			// The tag lets handleKey tell number keys from the delete button and gives it the
			// digit to push.
			keyButtons[i].setTag(R.id.numbers_key, Integer.valueOf(i));
		}

		updateTimeView();
		updateDeleteButton();
	}

	@Override
	public boolean onLongClick(View v) {
		boolean result = false;

		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		if (v == deleteButton) {
			clearValue();
			result = true;
		}

		return result;
	}

	public void setOnValueChangedListener(OnValueChangedListener valueListener) {
		this.valueListener = valueListener;
	}
}
