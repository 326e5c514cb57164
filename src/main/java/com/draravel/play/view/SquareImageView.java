/*
 * Image view that is made square after normal measuring, from its width or, with the
 * measure_height attribute set, from its height, and that skips drawing a bitmap that is missing
 * or already recycled.
 */
package com.draravel.play.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import unnamed.R;

/**
 * Keep a view having the same width and height.
 */
public class SquareImageView extends AppCompatImageView {

	private boolean measureHeight = false;

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView);

		measureHeight = values.getBoolean(R.styleable.SquareImageView_measure_height, false);
		values.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		// A canvas throws when asked to draw a recycled bitmap, so such a drawable is left
		// undrawn, and a bitmap drawable with no bitmap is skipped as well; every other drawable
		// type is drawn normally.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable d = (BitmapDrawable) drawable;
			if (d.getBitmap() != null && !d.getBitmap().isRecycled()) {
				super.onDraw(canvas);
			}
		} else {
			super.onDraw(canvas);
		}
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
