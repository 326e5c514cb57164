/*
 * Fills a bar from the left in the theme accent colour over a background colour read from the
 * ProgressView styleable, light gray by default.
 */
package com.draravel.play.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AppUtils;
import unnamed.R;

public class ProgressView extends View {
	private int max;
	private int progress;

	private Paint paint;

	public ProgressView(Context context) {
		this(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int accent = AppUtils.getThemeAttrData(context, R.attr.colorAccent);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
		int bgColor = ta.getColor(R.styleable.ProgressView_background_color, Color.LTGRAY);
		ta.recycle();

		setBackgroundColor(bgColor);

		paint = new Paint();
		paint.setColor(accent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// The ratio is capped at 1 so progress above max never draws past the right edge. Example:
		// progress 30, max 120, width 200 gives 0.25 and a 50 px bar.
		float p = (float) progress / max;
		if (p > 1) {
			p = 1;
		}
		canvas.drawRect(0, 0, (int) (p * width + 0.5), height, paint);
	}

	/**
	 * Does not invalidate; the new max shows on the next draw, such as after setProgress.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
}
