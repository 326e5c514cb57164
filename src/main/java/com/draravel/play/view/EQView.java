/*
 * Abstract base for the equaliser sliders: it holds the range, 0 to 100 by default, the current
 * value, the listener, and the drawables, bar size and tick colour from a bar style. The
 * subclasses read these fields to draw and to map touches. Attributes are read inside the
 * constructor, so subclass constructors can use scaleColor and the drawables right after super.
 */
package com.draravel.play.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import unnamed.R;
import unnamed.AppUtils;
import unnamed.SelectionListener;

public abstract class EQView extends View {

    protected Drawable buttonDrawable;
    protected Drawable selectedBarDrawable;
    protected Drawable barDrawable;

    protected int barSize;
    protected int scaleColor;
    /**
     * Not limited to min..max; subclasses clamp only the drawn progress.
     */
    protected int value = 0;
    protected int min = 0;
    protected int max = 100;

    protected SelectionListener listener;

    public EQView(Context context) {
        this(context, null, 0);
    }

    public EQView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EQView);
        // Reference to a style holding the drawables, read separately below.
        int style = array.getResourceId(R.styleable.EQView_bar_style, R.style.EQBarStyle);
        // Defaults to 6dp rounded to pixels.
        barSize = array.getDimensionPixelSize(R.styleable.EQView_bar_size, AppUtils.dipToPxRounded(getResources(), 6));

        array.recycle();

        array = context.getTheme().obtainStyledAttributes(style, R.styleable.EQBarStyle);
        // Missing drawables stay null; the subclasses use buttonDrawable without a null check, so
        // the style must define button_src.
        if (array != null) {
            buttonDrawable = array.getDrawable(R.styleable.EQBarStyle_button_src);
            barDrawable = array.getDrawable(R.styleable.EQBarStyle_bar_background);
            selectedBarDrawable = array.getDrawable(R.styleable.EQBarStyle_bar_selected_background);
            // Default tick colour is opaque light grey.
            scaleColor = array.getColor(R.styleable.EQBarStyle_scale_color, 0xffcccccc);
            array.recycle();
        }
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

    /**
     * Neither setter redraws; a new range shows on the next draw.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setOnValueChangedListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws only on change and, unlike touch input, does not notify the listener.
     */
    public void setValue(int value) {
        if (this.value != value) {
            this.value = value;
            invalidate();
        }
    }
}
