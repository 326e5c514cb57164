/*
 * Wraps DrawerLayout's touch dispatch around the disallow-intercept state. The last request is
 * remembered; while interception is disallowed, events with two or more pointers are dispatched
 * with interception re-allowed for that one call, then the disallow is restored. Any Throwable
 * from dispatch is logged and the event reported as handled.
 */
package com.draravel.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.AppLog;

/**
 * A custom {@link android.support.v4.widget.DrawerLayout} that lets multi-pointer events through while
 * interception is disallowed, and logs errors raised during touch dispatch.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent.
     */
    private boolean interceptDisallowed;

    public DrawerLayout(Context context) {
        super(context);
        interceptDisallowed = false;
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        interceptDisallowed = false;
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        interceptDisallowed = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        try {
            if (ev.getPointerCount() > 1 && interceptDisallowed) {
                // These calls go through the override below, so the flag also drops to false and
                // returns to true around the dispatch.
                requestDisallowInterceptTouchEvent(false);
                result = super.dispatchTouchEvent(ev);
                requestDisallowInterceptTouchEvent(true);
            } else {
                result = super.dispatchTouchEvent(ev);
            }
        } catch (Throwable e) {
            // log the failure and treat the event as consumed
            AppLog.logException(e);
            result = true;
        }

        return result;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Recorded before delegating so dispatchTouchEvent sees the current state.
        interceptDisallowed = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
