/*
 * Tightens a digit TextView by turning off font padding and setting negative top and bottom
 * padding proportional to the text size. updatePadding picks the ratios from the current typeface,
 * a bold one getting the smaller ratio on both sides, while applyBoldPadding applies that bold
 * ratio whatever the typeface; both keep the separately stored right padding.
 */
package com.draravel.play.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView for the time digits, with tightened vertical padding.
 */
public class HmsTextView extends AppCompatTextView {

	// Ratios of the text size used as negative vertical padding.
	private static final float SYNTHETIC_BOLD_PADDING_NORMAL = -0.208f;
	private static final float DEFAULT_ASCENT_DESCENT_RATIO_DEFAULT = -0.328f;
	private static final float DEFAULT_ASCENT_DESCENT_RATIO_CONDENSED = -0.25f;

	// Bold typefaces that get the tighter padding
	private static final Typeface SANS_SERIF_BOLD = Typeface.create("san-serif", Typeface.BOLD);
	private static final Typeface SANS_SERIF_CONDENSED_BOLD = Typeface.create(
			"sans-serif-condensed", Typeface.BOLD);

	private int rightPadding = 0;

	public HmsTextView(Context context) {
		this(context, null);
	}

	public HmsTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HmsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setIncludeFontPadding(false);
		updatePadding();
	}

	public void updatePadding() {

		float topRatio = DEFAULT_ASCENT_DESCENT_RATIO_DEFAULT;
		float bottomRatio = DEFAULT_ASCENT_DESCENT_RATIO_CONDENSED;

		// Determine top/bottom padding for currently set typefaces.
		if (getPaint().getTypeface() != null
				&& getPaint().getTypeface().equals(Typeface.DEFAULT_BOLD)) {
			topRatio = bottomRatio = SYNTHETIC_BOLD_PADDING_NORMAL;
		}
		if (getTypeface() != null && getTypeface().equals(SANS_SERIF_BOLD)) {
			topRatio = bottomRatio = SYNTHETIC_BOLD_PADDING_NORMAL;
		}
		if (getTypeface() != null && getTypeface().equals(SANS_SERIF_CONDENSED_BOLD)) {
			topRatio = bottomRatio = SYNTHETIC_BOLD_PADDING_NORMAL;
		}

		// The cast truncates toward zero. Example: text size 100 px gives top -32 and bottom -25,
		// or -20 on both sides for a matching bold typeface.
		int topPadding = (int) (topRatio * getTextSize());
		int bottomPadding = (int) (bottomRatio * getTextSize());
		setPadding(0, topPadding, rightPadding, bottomPadding);
	}

	public void applyBoldPadding() {
		setPadding(0, (int) (SYNTHETIC_BOLD_PADDING_NORMAL * getTextSize()), rightPadding,
				(int) (SYNTHETIC_BOLD_PADDING_NORMAL * getTextSize()));
	}

	/**
	 * Stored so both padding methods reapply it; calling this replaces any bold padding with the
	 * typeface-based ratios.
	 */
	public void setPaddingRight(int rightPadding) {
		this.rightPadding = rightPadding;
		updatePadding();
	}
}
