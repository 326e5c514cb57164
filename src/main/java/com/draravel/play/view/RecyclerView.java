/*
 * Subclasses the support RecyclerView only to change addView, so a child still attached elsewhere
 * is moved here instead of rejected.
 */
package com.draravel.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AppLog;

/**
 * A RecyclerView that detaches a child from its old parent before adding it.
 */
public class RecyclerView extends android.support.v7.widget.RecyclerView {

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// ViewGroup.addView throws when the child already has a parent, so the child is detached
		// first; the exception is built only to be logged, never thrown.
		if (child != null && child.getParent() instanceof ViewGroup) {
			IllegalArgumentException e = new IllegalArgumentException("View " + child + " already has parent " + child.getParent() + ", cannot be added to RecyclerView.");
			AppLog.logException(e);
			((ViewGroup) child.getParent()).removeView(child);
		}
		super.addView(child, index, params);
	}

}
