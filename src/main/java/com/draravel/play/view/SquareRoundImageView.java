/*
 * CircleImageView variant that hands the width measure spec to the parent's measuring for both
 * dimensions, so its height is constrained exactly like its width.
 */
package com.draravel.play.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Keep a view having the same width and height.
 */
public class SquareRoundImageView extends CircleImageView {

	public SquareRoundImageView(Context context) {
		super(context);
	}

	public SquareRoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SquareRoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
