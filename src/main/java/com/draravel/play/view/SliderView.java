/*
 * Horizontal slider that draws a track line and an accent-coloured fill up to the current value,
 * with a round thumb child view over the value point and a larger marker dot drawn while touched.
 * Touches map the x position to an integer between min and max, update value and tell the
 * SelectionListener on each change and on release. Range, start value, fill mode and track colour
 * come from XML attributes read in init; the thumb is placed again in onLayout, on touch, and in
 * setValue once the view has been laid out.
 */
package com.draravel.play.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.R;
import unnamed.AppUtils;
import unnamed.SelectionListener;

public class SliderView extends RelativeLayout {

	private int min = 0;
	private int max = 100;
	private int value = 0;
	private int accentColor;
	private int backgroundColor;

	private final int ballSize;
	private final int dotSize;
	private final int strokeWidth;

	private SelectionListener listener;

	private final Paint paint = new Paint();

	private BallView thumb;

	private boolean touching = false;
	private boolean fill = false;

	/**
	 * Inset of the track at both ends: half the marker dot when not in fill mode, so the dot still
	 * fits at min and max, and 0 in fill mode.
	 */
	private final float margin;

	/**
	 * False until the first onLayout; before that getWidth is 0, so setValue does not move the
	 * thumb.
	 */
	private boolean laidOut;

	public SliderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		laidOut = false;

		ballSize = dpToPx(15f, getResources());
		dotSize = dpToPx(20f, getResources());
		strokeWidth = dpToPx(4f, getResources());

		// margin is assigned after init because it depends on fill, which init reads from the
		// attributes.
		init(context, attrs);

		if (fill) {
			margin = 0;
		} else {
			margin = dotSize / 2f;
		}
	}

	private int dpToPx(float dp, Resources r) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	protected void init(Context context, AttributeSet attrs) {
		setBackgroundColor(Color.TRANSPARENT);
		setMinimumHeight(dpToPx(20f, getResources()));
		setMinimumWidth(dpToPx(80f, getResources()));

		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.SliderView);
		min = values.getInteger(R.styleable.SliderView_min, min);
		max = values.getInteger(R.styleable.SliderView_max, max);
		// Without a value attribute the slider starts at min.
		value = values.getInteger(R.styleable.SliderView_value, min);
		fill = values.getBoolean(R.styleable.SliderView_fill, false);
		backgroundColor = values.getColor(R.styleable.SliderView_background_color, Color.LTGRAY);
		values.recycle();

		// accentColor must be set before the BallView below is built, because its constructor
		// tints the ball with it.
		accentColor = AppUtils.getThemeAttrData(context, R.attr.colorAccent);

		thumb = new BallView(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ballSize, ballSize);
		params.addRule(CENTER_VERTICAL, TRUE);
		thumb.setLayoutParams(params);
		thumb.setX(-ballSize / 2);

		addView(thumb);
	}

	public boolean isTouching() {
		return touching;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw inactive line
		paint.reset();
		paint.setColor(backgroundColor);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawLine(margin, getHeight() / 2, this.getWidth() - margin, getHeight() / 2, paint);

		// draw active line
		paint.setColor(accentColor);
		float xIndent = (float) (value - min) / (max - min);
		canvas.drawLine(margin, getHeight() / 2, margin + xIndent * (this.getWidth() - margin * 2), getHeight() / 2, paint);
		if (touching) {
			// draw marker
			paint.setColor(accentColor);
			paint.setAntiAlias(true);
			// While touched, a dot of dotSize is drawn at the value point, centred half its size
			// below the top edge.
			canvas.drawCircle(margin + xIndent * (this.getWidth() - margin * 2), dotSize / 2, dotSize / 2, paint);
		}

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		float xIndent = (float) (value - min) / (max - min);
		// Subtracting half the ball size centres the thumb on the value point rather than starting
		// it there.
		thumb.setX(xIndent * (this.getWidth() - margin * 2) - ballSize / 2 + margin);

		laidOut = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
			touching = true;
			if (event.getX() <= getWidth() && event.getX() >= 0) {
				int mValue;
				int range;
				int borderWidth;

				borderWidth = this.getWidth();
				range = max - min;

				// Touches inside the end insets snap to max or min; otherwise x is scaled over the
				// track length. With width 200, margin 10 and range 0 to 100, x = 110 gives 100 ×
				// 100 / 180 = 55.5, truncated to 55.
				if (event.getX() >= borderWidth - margin) {
					mValue = max;
				} else if (event.getX() <= margin) {
					mValue = min;
				} else {
					mValue = (int) ((event.getX() - margin) * range / (borderWidth - margin * 2)) + min;
				}

				// The listener hears onSelected only when the integer value actually changes.
				if (value != mValue) {
					value = mValue;

					if (listener != null) {
						listener.onSelected(value);
					}
				}

				float xIndent = (float) (value - min) / (max - min);
				thumb.setX(xIndent * (this.getWidth() - margin * 2) + margin - ballSize / 2);
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (listener != null) {
				listener.onDeselected(value);
			}
			touching = false;
		}
		invalidate();

		// Every event is consumed so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setOnValueChangedListener(SelectionListener listener) {
		this.listener = listener;
	}

	public void setValue(int value) {
		this.value = value;
		invalidate();

		if (laidOut) {
			float xIndent = (float) (value - min) / (max - min);
			thumb.setX(xIndent * (this.getWidth() - margin * 2) - ballSize / 2 + margin);
		}
	}

	class BallView extends View {
		public BallView(Context context) {
			super(context);

			setBackgroundResource(R.drawable.slider_ball);

			// set color
			LayerDrawable drawable = (LayerDrawable) getBackground();
			GradientDrawable shape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.shape_background);
			shape.setColor(accentColor);

			setClickable(false);
			setFocusable(false);
			setFocusableInTouchMode(false);
		}

	}
}
