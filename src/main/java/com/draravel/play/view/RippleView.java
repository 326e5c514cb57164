package com.draravel.play.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that shows touch feedback over its content: the theme's selectable item background
 * (a ripple from Lollipop on) drawn as its foreground.
 */
public class RippleView extends FrameLayout {

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
		setForeground(values.getDrawable(0));
		values.recycle();
	}
}
