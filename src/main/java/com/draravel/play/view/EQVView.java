/*
 * Vertical slider over EQView's range whose value grows upward. The thumb is 80% of the view width
 * with the drawable's aspect ratio; the bar is centred horizontally and inset by half a thumb
 * height top and bottom. Thirty-one tick marks are drawn on both sides, every fifth one long. The
 * filled bar rises from the bottom to the value, and touches map y back to a value inversely,
 * reporting changes and release to the listener as the horizontal slider does.
 */
package com.draravel.play.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.AppUtils;

public class EQVView extends EQView {

    /**
     * Tick thickness: 1dp rounded to whole pixels.
     */
    private int tickWidth;
    private Paint tickPaint;

    public EQVView(Context context) {
        this(context, null);
    }

    public EQVView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQVView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tickWidth = AppUtils.dipToPxRounded(getResources(), 1);
        tickPaint = new Paint();
        // scaleColor is already read by the EQView constructor, which runs before this line.
        tickPaint.setColor(scaleColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // scale the button
        int intrinsicWidth = buttonDrawable.getIntrinsicWidth();
        int intrinsicHeight = buttonDrawable.getIntrinsicHeight();

        // E.g. width 50 gives a 40px thumb; a 40x20 drawable then gives height 20, half height 10.
        int buttonWidth = (int) (width * 0.8F + 0.5);
        int buttonHeight = (int) ((float) intrinsicHeight * buttonWidth / intrinsicWidth + 0.5);
        int buttonHalfHeight = buttonHeight / 2;

        // Centres a bar of barSize pixels horizontally.
        int barLeft = (int) (((float) width - barSize) / 2.0F + 0.5);
        int barHeight = height - 2 * buttonHalfHeight;

        barDrawable.setBounds(barLeft, buttonHalfHeight, width - barLeft, height - buttonHalfHeight);
        barDrawable.draw(canvas);

        // 30 intervals give 31 ticks, since the loop includes both ends.
        int div = 30;
        // Long ticks take 30% of the space outside the bar, short ones a third of that, e.g. width
        // 50 and barSize 6 give 13.2 and 4.4.
        float tickLength = (width - barSize) * 0.3F;
        float smallTickLength = tickLength / 3;
        // Ticks span the same vertical range as the bar, so the first and last line up with its
        // ends.
        float pad = (height - 2 * buttonHalfHeight) / (div * 1.0f);

        // draw the tick marks
        for (int i = 0; i <= div; i++) {
            float y = buttonHalfHeight + i * pad;
            // Indices 0, 5 ... 30 give seven long ticks; short ticks sit at the inner, bar-facing
            // end of the long-tick span on each side.
            if (i % 5 == 0) {
                canvas.drawRect(0, y, tickLength, y + tickWidth, tickPaint);
                canvas.drawRect(width - tickLength, y, width, y + tickWidth, tickPaint);
            } else {
                canvas.drawRect(tickLength - smallTickLength, y, tickLength, y + tickWidth, tickPaint);
                canvas.drawRect(width - tickLength, y, width - tickLength + smallTickLength, y + tickWidth, tickPaint);
            }
        }

        // draw the selected bar
        float progress = (float) (value - min) / (max - min);
        progress = progress > 1.0F ? 1.0F : progress;
        progress = progress < 0 ? 0.0F : progress;

        // Fills from the bottom, e.g. height 220, half thumb 10, bar 200, progress 0.25 gives 10 +
        // 150 = 160.
        int selectedTop = (int) (buttonHalfHeight + barHeight * (1.0F - progress) + 0.5);

        if (selectedBarDrawable != null) {
            selectedBarDrawable.setBounds(barLeft, selectedTop, width - barLeft, height - buttonHalfHeight);
            selectedBarDrawable.draw(canvas);
        }

        // Thumb centred on the fill top, then kept inside the view.
        int buttonTop = selectedTop - buttonHalfHeight;
        buttonTop = buttonTop < 0 ? 0 : buttonTop;
        buttonTop = buttonTop + buttonHeight > height ? height - buttonHeight : buttonTop;

        // barLeft is reused as the thumb's horizontal inset, e.g. (50 - 40) / 2 = 5.
        barLeft = (int) (((float) width - buttonWidth) / 2.0F + 0.5);

        buttonDrawable.setBounds(barLeft, buttonTop, width - barLeft, buttonTop + buttonHeight);
        buttonDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            int height = getHeight();

            int intrinsicWidth = buttonDrawable.getIntrinsicWidth();
            int intrinsicHeight = buttonDrawable.getIntrinsicHeight();

            int buttonWidth = (int) (getWidth() * 0.8F + 0.5);
            int buttonHeight = (int) ((float) intrinsicHeight * buttonWidth / intrinsicWidth + 0.5);
            // Despite its name this holds half the thumb height, the inset at each end for touch
            // mapping.
            int buttonHalfWidth = buttonHeight / 2;

            int value;
            float y = event.getY();
            // The bottom end maps to min and the top end to max.
            if (y >= height - buttonHalfWidth) {
                value = min;
            } else if (y <= buttonHalfWidth) {
                value = max;
            } else {
                // Distance from the bottom over the bar length, e.g. height 220, half 10, y 60
                // gives 150 / 200 * 100 = 75.
                value = (int) Math.floor(min + (height - y - buttonHalfWidth) / (height - 2 * buttonHalfWidth) * (max - min) + 0.5);
            }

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

        invalidate();
        return true;
    }
}
