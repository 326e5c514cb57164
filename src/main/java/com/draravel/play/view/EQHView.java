/*
 * Horizontal slider over EQView's range, filled from the left. A background bar is inset by half a
 * thumb width at each end, so the thumb's centre travels exactly the bar's length. The filled part
 * runs from the bar's left end to the value's position, and the thumb is centred there and kept
 * inside the view. Touches on down and move map x back to a rounded value and report changes to
 * the listener; release or cancel reports the final value.
 */
package com.draravel.play.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.R;

public class EQHView extends EQView {

    /**
     * Vertical inset above and below the drawn thumb, which also shrinks its height.
     */
    private int padding;

    public EQHView(Context context) {
        this(context, null);
    }

    public EQHView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQHView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        padding = getResources().getDimensionPixelOffset(R.dimen.eq_h_padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // scale the button
        int intrinsicWidth = buttonDrawable.getIntrinsicWidth();
        int intrinsicHeight = buttonDrawable.getIntrinsicHeight();

        // Thumb keeps the drawable's aspect ratio at height minus both paddings, e.g. intrinsic
        // 40x60 with height 90 and padding 15 gives 60 tall, 40 wide.
        int buttonWidth = (int) (((float) intrinsicWidth * (height - padding * 2)) / intrinsicHeight + 0.5);
        int buttonHalfWidth = buttonWidth / 2;

        // Centres a bar of barSize pixels vertically.
        int barTop = (int) (((float) height - barSize) / 2.0F + 0.5);
        int barWidth = width - 2 * buttonHalfWidth;

        barDrawable.setBounds(buttonHalfWidth, barTop, width - buttonHalfWidth, height - barTop);
        barDrawable.draw(canvas);

        // draw the left part bar
        float progress = (float) (value - min) / (max - min);
        // Progress is clamped to 0..1 because value is never limited to min..max.
        progress = progress > 1.0F ? 1.0F : progress;
        progress = progress < 0 ? 0.0F : progress;

        // E.g. width 300, half thumb 20, bar 260, value 25 of 0..100 gives 20 + 65 = 85.
        int selectedRight = (int) (buttonHalfWidth + barWidth * progress + 0.5);

        if (selectedBarDrawable != null) {
            selectedBarDrawable.setBounds(buttonHalfWidth, barTop, selectedRight, height - barTop);
            selectedBarDrawable.draw(canvas);
        }

        // Thumb centred on the filled end, then pushed back inside the view at either edge.
        int buttonLeft = selectedRight - buttonHalfWidth;
        buttonLeft = buttonLeft < 0 ? 0 : buttonLeft;
        buttonLeft = buttonLeft + buttonWidth > width ? width - buttonWidth : buttonLeft;

        buttonDrawable.setBounds(buttonLeft, padding,
                buttonLeft + buttonWidth, height - padding);
        buttonDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            int width = getWidth();

            int intrinsicWidth = buttonDrawable.getIntrinsicWidth();
            int intrinsicHeight = buttonDrawable.getIntrinsicHeight();

            // The thumb width for touch mapping is computed from the full view height.
            int buttonWidth = (int) (((float) intrinsicWidth * getHeight()) / intrinsicHeight + 0.5);

            int buttonHalfWidth = buttonWidth / 2;

            float x = event.getX();
            int value;
            // Touches within half a thumb of either end snap to min or max.
            if (x <= buttonHalfWidth) {
                value = min;
            } else if (x >= width - buttonHalfWidth) {
                value = max;
            } else {
                // Linear map with +0.5 then floor rounding to nearest, e.g. x 150, width 300, half
                // 20 gives 130 / 260 * 100 = 50.
                value = (int) Math.floor(min + (x - buttonHalfWidth) / (width - 2 * buttonHalfWidth) * (max - min) + 0.5);
            }

            // The listener hears only actual changes, not every move.
            if (this.value != value) {
                this.value = value;
                if (listener != null) {
                    listener.onSelected(value);
                }
            }

        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                && listener != null) {
            listener.onDeselected(value);
        }

        // Every action is consumed so the view keeps receiving the whole gesture.
        invalidate();
        return true;
    }
}
