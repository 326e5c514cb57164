/*
 * Checkable image toggle that swaps between two drawables taken from a style. The constructor
 * reads the switch_style reference, defaulting to EQSwitchStyle, loads the checked and unchecked
 * images from it and shows the unchecked one. setChecked changes the image only on a real change,
 * and toggle flips the state through it.
 */
package com.draravel.play.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.Checkable;

import unnamed.R;

public class EQSwitch extends AppCompatImageView implements Checkable {

    /**
     * Starts false to match the unchecked image set at the end of the constructor.
     */
    private boolean checked = false;
    private Drawable checkedDrawable;
    private Drawable uncheckedDrawable;

    public EQSwitch(Context context) {
        this(context, null);
    }

    public EQSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EQSwitch);
        int style = array.getResourceId(R.styleable.EQSwitch_switch_style, R.style.EQSwitchStyle);
        array.recycle();

        // The chosen style's own attributes are read through the theme, separately from the view's
        // attributes.
        array = context.getTheme().obtainStyledAttributes(style, R.styleable.EQSwitchStyle);
        if (array != null) {
            checkedDrawable = array.getDrawable(R.styleable.EQSwitchStyle_switch_checked_src);
            uncheckedDrawable = array.getDrawable(R.styleable.EQSwitchStyle_switch_src);
            array.recycle();
        }

        // If the style defines no switch_src this is null and the view shows no image.
        setImageDrawable(uncheckedDrawable);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Same-state calls leave the image untouched.
        if (checked != this.checked) {
            this.checked = checked;
            setImageDrawable(this.checked ? checkedDrawable : uncheckedDrawable);
        }
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
