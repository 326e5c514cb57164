/*
 * Frame layout that measures itself and its children as usual, then forces its own size into a
 * square using the measured width, or the measured height when the measure_height attribute is
 * true. Built without attributes, it always uses the width.
 */
package com.draravel.play.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.R;

/**
 * Keep a view having the same width and height.
 */
public class SquareFrame extends FrameLayout {

	private boolean measureHeight = false;

	public SquareFrame(Context context) {
		super(context);
	}

	public SquareFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.SquareFrame);

		measureHeight = values.getBoolean(R.styleable.SquareFrame_measure_height, false);
		values.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (measureHeight) {
			int height = getMeasuredHeight();
			setMeasuredDimension(height, height);
		} else {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, width);
		}
	}

}
