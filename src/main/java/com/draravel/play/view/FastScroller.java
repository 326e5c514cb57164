/*
 * Draws a drag handle and a text bubble beside a RecyclerView and keeps them in step with the
 * list. setRecyclerView registers a ScrollListener that shows the view while the list is dragged,
 * schedules a fade once it goes idle, and moves the handle to the list's scroll fraction. Touch
 * drags run the other way: the finger's y becomes a fraction, then an adapter position to scroll
 * to, and an adapter implementing BubbleTextProvider supplies the bubble text. The handle's
 * selected state marks a drag and stops scroll and layout callbacks from moving it.
 */
package com.draravel.play.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;
import unnamed.AppUtils;
import unnamed.R;

public class FastScroller extends LinearLayout {
	/**
	 * Looked up on the adapter, or on the adapter inside a SimpleWrapperAdapter, and given the
	 * position the drag scrolls to.
	 */
	public interface BubbleTextProvider {
		String getBubbleText(int position);
	}

	/**
	 * Start fires on an ACTION_DOWN at or right of the handle's left edge; stop fires on ACTION_UP
	 * or ACTION_CANCEL.
	 */
	public interface OnFastScrollListener {
		void onFastScrollStart();

		void onFastScrollStop();
	}
	
	/**
	 * Posts itself as its own Runnable; the weak reference keeps a delayed post from holding the
	 * scroller alive, and each callback checks it again.
	 */
	static class FadeHandler extends Handler implements Runnable {
		private final WeakReference<FastScroller> scrollerRef;

		public FadeHandler(FastScroller scroller) {
			this.scrollerRef = new WeakReference<>(scroller);
		}

		@Override
		public void run() {
			FastScroller fastScroller = scrollerRef.get();
			if (fastScroller != null) {
				removeCallbacks(this);
				if (fastScroller.fadeAnimator != null) {
					fastScroller.fadeAnimator.cancel();
				}
				fastScroller.fadeAnimator = ObjectAnimator.ofFloat(fastScroller, "alpha", new float[] { 1f, 0f })
						.setDuration(ViewConfiguration.getScrollBarFadeDuration());
				fastScroller.fadeAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationCancel(Animator animation) {
						super.onAnimationCancel(animation);
						FastScroller fastScroller = scrollerRef.get();
						if (fastScroller != null) {
							fastScroller.setAlpha(1f);
							fastScroller.fadeAnimator = null;
						}
					}

					// Hides the view and restores alpha 1 so a later setVisibility(VISIBLE) shows
					// it opaque; clearing the field leaves cancelHide nothing to cancel.
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						FastScroller fastScroller = scrollerRef.get();
						if (fastScroller != null) {
							fastScroller.setVisibility(INVISIBLE);
							fastScroller.setAlpha(1f);
							fastScroller.fadeAnimator = null;
						}
					}
				});
				fastScroller.fadeAnimator.start();
			}
		}
	}

	class ScrollListener extends RecyclerView.OnScrollListener {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// Acts only when content is taller than the viewport; a list that fits leaves the
			// scroller as it is. Settling is ignored, so a fling keeps the scroller up until idle.
			if (recyclerView.computeVerticalScrollExtent() < recyclerView.computeVerticalScrollRange()) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					cancelHide();
					setVisibility(VISIBLE);
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					scheduleHide();
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// While the handle is selected the finger drives its position, so list scroll feedback
			// would fight the drag.
			if (!handleView.isSelected()) {
				setBubbleAndHandlePosition(getScrollFraction(recyclerView));
			}
		}
	}

	private ImageView handleView;
	private TextView bubbleView;

	private RecyclerView recyclerView;

	private OnFastScrollListener fastScrollListener;

	private final ScrollListener scrollListener = new ScrollListener();
	private final FadeHandler fadeHandler = new FadeHandler(this);

	private ObjectAnimator bubbleAnimator = null;
	/**
	 * Set by FadeHandler while a fade runs and cleared by its listeners when that fade ends or is
	 * cancelled.
	 */
	private ObjectAnimator fadeAnimator = null;

	public FastScroller(Context context) {
		this(context, null);
	}

	public FastScroller(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * Offset divided by the scrollable distance, range minus extent, clamped to 0..1. Example:
	 * range 5000, extent 1000, offset 1000 gives 1000 / 4000 = 0.25.
	 */
	private float getScrollFraction(RecyclerView recyclerView) {
		float verticalScrollOffset = (float) recyclerView.computeVerticalScrollOffset();
		float verticalScrollRange = (float) (recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent());
		float proportion = verticalScrollOffset / verticalScrollRange;
		if (proportion > 1.0f) {
			proportion = 1.0f;
		}
		if (proportion < 0.0f) {
			proportion = 0.0f;
		}
		return proportion;
	}

	/**
	 * Maps the touch y onto the handle's track. Example: height 1000, handle 56, paddings 4 and 4:
	 * y 476 gives 472 / 936, about 0.50; y up to 4 gives 0, y from 940 gives 1.
	 */
	private float getTouchFraction(MotionEvent me) {
		float y = me.getY();
		if (y <= handleView.getPaddingTop()) {
			return 0.0f;
		}
		if (y >= getHeight() - handleView.getHeight() - handleView.getPaddingBottom()) {
			return 1.0f;
		}
		return (y - handleView.getPaddingTop()) / (getHeight() - handleView.getHeight() - handleView.getPaddingBottom() - handleView.getPaddingTop());
	}

	private int clamp(int min, int max, int value) {
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Fades the bubble in over 200 ms; the only caller reaches here while the bubble is INVISIBLE.
	 */
	private void showBubble() {
		bubbleView.setVisibility(View.VISIBLE);
		if (bubbleAnimator != null) {
			bubbleAnimator.cancel();
		}
		bubbleAnimator = ObjectAnimator.ofFloat(bubbleView, "alpha", new float[] { 0f, 1f })
				.setDuration(200);
		bubbleAnimator.start();
	}

	private void initViews(Context context) {
		setOrientation(HORIZONTAL);
		setClipChildren(false);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.fast_scroller, this, true);
		bubbleView = (TextView) findViewById(R.id.bubble);
		bubbleView.setTextSize(32f);

		handleView = (ImageView) findViewById(R.id.handle);
		bubbleView.setVisibility(INVISIBLE);

		int accentColor = AppUtils.getThemeAttrData(context, R.attr.colorAccent);
		int textColorSecondary = AppUtils.getThemeAttrData(context, android.R.attr.textColorSecondary);

		GradientDrawable handleActiveShape = new GradientDrawable();
		handleActiveShape.setShape(GradientDrawable.RECTANGLE);
		handleActiveShape.setCornerRadius(AppUtils.dipToPx(getResources(), 2));
		handleActiveShape.setSize(AppUtils.dipToPxRounded(getResources(), 4), AppUtils.dipToPxRounded(getResources(), 48));
		handleActiveShape.setColor(accentColor);

		GradientDrawable handleNormalShape = new GradientDrawable();
		handleNormalShape.setShape(GradientDrawable.RECTANGLE);
		handleNormalShape.setCornerRadius(AppUtils.dipToPx(getResources(), 2));
		handleNormalShape.setSize(AppUtils.dipToPxRounded(getResources(), 4), AppUtils.dipToPxRounded(getResources(), 48));
		handleNormalShape.setColor(textColorSecondary);

		StateListDrawable handleStateShape = new StateListDrawable();
		// The selected state, set while the handle is dragged, paints the 4 by 48 dp bar in the
		// accent colour; otherwise it uses the secondary text colour.
		handleStateShape.addState(new int[] { android.R.attr.state_selected }, handleActiveShape);
		handleStateShape.addState(new int[] { -android.R.attr.state_selected }, handleNormalShape);

		handleView.setImageDrawable(handleStateShape);

		int padding = AppUtils.dipToPxRounded(getResources(), 4);
		// The 8 dp left padding widens the handle's touch area, since ACTION_DOWN is accepted from
		// handleView's left edge onward.
		handleView.setPadding(AppUtils.dipToPxRounded(getResources(), 8), padding, padding, padding);

		GradientDrawable bubbleShape = new GradientDrawable();
		bubbleShape.setShape(GradientDrawable.RECTANGLE);
		float px = AppUtils.dipToPx(getResources(), 32);
		// Radii run in x,y pairs for top-left, top-right, bottom-right and bottom-left; the square
		// bottom-right corner sits where setBubbleAndHandlePosition puts the bubble's bottom, at
		// the handle's centre.
		bubbleShape.setCornerRadii(new float[] { px, px, px, px, 0, 0, px, px });
		bubbleShape.setSize(AppUtils.dipToPxRounded(getResources(), 64), AppUtils.dipToPxRounded(getResources(), 64));
		bubbleShape.setColor(accentColor);

		bubbleView.setBackgroundDrawable(bubbleShape);

		setVisibility(INVISIBLE);
	}

	/**
	 * Fades out over 200 ms only if the bubble is showing; either listener callback leaves it
	 * INVISIBLE and clears the field.
	 */
	private void hideBubble() {
		if (bubbleAnimator != null) {
			bubbleAnimator.cancel();
		}
		if (bubbleView.getVisibility() == View.VISIBLE) {
			bubbleAnimator = ObjectAnimator.ofFloat(bubbleView, "alpha", new float[] { 1f, 0f })
					.setDuration(200);
			bubbleAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					bubbleView.setVisibility(INVISIBLE);
					bubbleAnimator = null;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					bubbleView.setVisibility(INVISIBLE);
					bubbleAnimator = null;
				}
			});
			bubbleAnimator.start();
		}
	}

	/**
	 * Clearing first makes repeated calls restart the 600 ms timer instead of queuing extra fades.
	 */
	private void scheduleHide() {
		cancelHide();
		fadeHandler.postDelayed(fadeHandler, 600);
	}

	/**
	 * Cancelling a running fade also fires its onAnimationEnd, which sets the view INVISIBLE, so
	 * the callers that show the scroller set VISIBLE after this call.
	 */
	private void cancelHide() {
		fadeHandler.removeCallbacks(fadeHandler);
		if (fadeAnimator != null) {
			fadeAnimator.cancel();
		}
	}

	/**
	 * Example: height 1000, handle 56, paddings 4, bubble 64, fraction 0.25: available 936, y 234,
	 * handle at 238, bubble at 234 + 4 + 28 - 64 = 202, both clamped inside this view.
	 */
	private void setBubbleAndHandlePosition(float fraction) {
		int bubbleHeight = bubbleView.getHeight();
		int handleHeight = handleView.getHeight();
		int availableHeight = getHeight() - handleHeight - handleView.getPaddingTop() - handleView.getPaddingBottom();
		int y = (int) (fraction * availableHeight + 0.5);
		handleView.setY(clamp(handleView.getPaddingTop(), availableHeight + handleView.getPaddingTop(), y + handleView.getPaddingTop()));
		bubbleView.setY(clamp(0, getHeight() - handleView.getPaddingBottom() - bubbleHeight - handleHeight / 2, y + handleView.getPaddingTop() + handleHeight / 2 - bubbleHeight));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!handleView.isSelected() && recyclerView != null) {
			setBubbleAndHandlePosition(getScrollFraction(recyclerView));
		}
	}

	/**
	 * Returning false on ACTION_DOWN left of the handle declines the gesture, so the rest of that
	 * touch is not delivered here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean result = true;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (e.getX() < handleView.getX()) {
				result = false;
			} else {
				if (bubbleAnimator != null) {
					bubbleAnimator.cancel();
				}
				// Selecting switches the handle to the accent drawable and stops scroll and layout
				// updates from moving it until ACTION_UP or ACTION_CANCEL.
				handleView.setSelected(true);
				cancelHide();
				setVisibility(VISIBLE);
				if (fastScrollListener != null) {
					fastScrollListener.onFastScrollStart();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handleView.setSelected(false);
			hideBubble();
			scheduleHide();
			if (fastScrollListener != null) {
				fastScrollListener.onFastScrollStop();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float fraction = getTouchFraction(e);
			if (recyclerView != null) {
				// Subtracting 1 lets fraction 1 reach the last item. Example: 200 items, fraction
				// 0.5 gives 99, fraction 1 gives 199, fraction 0 gives -1, raised to 0.
				int index = (int) (fraction * recyclerView.getAdapter().getItemCount()) - 1;
				if (index < 0) {
					index = 0;
				}
				recyclerView.scrollToPosition(index);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Unwraps one SimpleWrapperAdapter layer so the inner adapter can supply bubble
				// text.
				if (adapter instanceof SimpleWrapperAdapter) {
					adapter = ((SimpleWrapperAdapter) adapter).getWrappedAdapter();
				}
				if (adapter instanceof BubbleTextProvider) {
					if (bubbleView.getVisibility() == INVISIBLE) {
						showBubble();
					}

					String bubbleText = ((BubbleTextProvider) adapter).getBubbleText(index);
					bubbleView.setText(bubbleText);
				}
			}
			setBubbleAndHandlePosition(fraction);
			cancelHide();
			setVisibility(VISIBLE);
			break;
		default:
			result = super.onTouchEvent(e);
			break;
		}
		return result;
	}

	public void setOnFastScrollListener(OnFastScrollListener onFastScrollListener) {
		this.fastScrollListener = onFastScrollListener;
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		this.recyclerView.addOnScrollListener(scrollListener);
	}
}
