/*
 * Draws two filled paths that morph, as progress goes from 0 to 1, from two separated vertical
 * bars into the two halves of one triangle, while the color blends from startColor to endColor and
 * the canvas turns. transitionTo animates progress through the PROGRESS property with an
 * ObjectAnimator; each finished run flips expanded and replays the oldest request that arrived
 * meanwhile from pendingQueue. draw reads progress and expanded together with the size stored by
 * onBoundsChange.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.util.Property;

import java.util.ArrayDeque;
import java.util.Queue;

public class AnimatedMenuDrawable extends Drawable {
    private static final Property<AnimatedMenuDrawable, Float> PROGRESS =
            new Property<AnimatedMenuDrawable, Float>(Float.class, "progress") {
                @Override
                public Float get(AnimatedMenuDrawable object) {
                    return object.getProgress();
                }

                @Override
                public void set(AnimatedMenuDrawable object, Float value) {
                    object.setProgress(value);
                }
            };

    private final Path firstPath = new Path();
    private final Path secondPath = new Path();

    private final Paint paint = new Paint();

    private final RectF bounds = new RectF();

    private float width;
    private float height;
    private float progress;
    private int alpha = 255;

    private ObjectAnimator animator;

    private final int endColor;
    private final int startColor;
    private final ArgbEvaluator colorEvaluator;

    /**
     * Requests made while an animation runs, each a callback with its animated flag, replayed one
     * per finished run in arrival order.
     */
    private Queue<Pair<ShouldAnimate, Boolean>> pendingQueue = new ArrayDeque<Pair<ShouldAnimate, Boolean>>();

    /**
     * Flips only when a run ends, so a run from false takes progress 0 to 1 and one from true
     * takes it 1 to 0.
     */
    private boolean expanded;

    private static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    /**
     * Update the progress for states animation.
     *
     * @param progress The new percentage which should be between 0 and 1, inclusive.
     */
    private void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    /**
     * Get the current percentage to animate between states.
     */
    private float getProgress() {
        return progress;
    }

    public void transitionTo(boolean animated, final ShouldAnimate call) {
        if (animator != null) {
            pendingQueue.add(new Pair<ShouldAnimate, Boolean>(call, animated));
            return;
        }

        // shouldAnimate is asked only when the request is about to run, queued or not; declining
        // starts nothing and takes no queued entry.
        if (!call.shouldAnimate()) {
            return;
        }

        animator = ObjectAnimator.ofFloat(this, PROGRESS, expanded ? 1 : 0, expanded ? 0 : 1);
        // A zero duration still ends through the listener, so expanded flips and the queue
        // advances as for an animated run.
        if (!animated) {
            animator.setDuration(0);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expanded = !expanded;
                animator = null;
                Pair<ShouldAnimate, Boolean> pair = pendingQueue.poll();
                if (pair != null) {
                    transitionTo(pair.second, pair.first);
                }
            }
        });
        animator.start();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public AnimatedMenuDrawable(int endColor, int startColor) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        this.endColor = endColor;
        this.startColor = startColor;

        colorEvaluator = new ArgbEvaluator();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(((Integer) colorEvaluator.evaluate(progress, startColor, endColor)));
        // Scales the color's own alpha by the drawable alpha: an opaque color with setAlpha(128)
        // draws at 128.
        paint.setAlpha(paint.getAlpha() * alpha / 255);

        // bar geometry is scaled from a 512-unit design
        float width = 320 * height / 512;
        // The local width is the triangle base and bar height, taken from the bounds height
        // (height 512 gives 320); bar sizes use the bounds width through this.width.
        float firstBarSize = 79 * this.width / 512;
        float secondBarSize = 98 * this.width / 512;
        firstPath.rewind();
        secondPath.rewind();

        // At progress 0 each bar is firstBarSize wide with a secondBarSize gap between; at 1 the
        // gap is 0 and each half spans width / 2.
        float topLeftBarOriginX = lerp(secondBarSize, 0, progress);
        float topLeftBarFinalSize = lerp(firstBarSize, width / 2, progress);
        float topLeftBarCurrentX = lerp(0, topLeftBarFinalSize, progress);

        float topRightBarCurrentX = lerp(
                topLeftBarOriginX + 2 * topLeftBarFinalSize,
                topLeftBarOriginX + topLeftBarFinalSize,
                progress);

        float topBarCurrentY = (2 * firstBarSize + secondBarSize) * progress + (1 - progress) * width;

        firstPath.moveTo(0, 0);
        firstPath.lineTo(topLeftBarCurrentX, -topBarCurrentY);
        firstPath.lineTo(topLeftBarFinalSize, -topBarCurrentY);
        firstPath.lineTo(topLeftBarFinalSize, 0);
        firstPath.close();

        // Paths rise from y 0 into negative y; the right piece's top-right corner slides left
        // until, at progress 1, it meets the left piece's apex.
        secondPath.moveTo(topLeftBarFinalSize + topLeftBarOriginX, 0);
        secondPath.lineTo(topLeftBarFinalSize + topLeftBarOriginX, -topBarCurrentY);
        secondPath.lineTo(topRightBarCurrentX, -topBarCurrentY);
        secondPath.lineTo(2 * topLeftBarFinalSize + topLeftBarOriginX, 0);
        secondPath.close();

        // When animations finish, add second path to first path so they can be drawn as one
        if (progress == 1) {
            firstPath.addPath(secondPath);
        }

        canvas.save();

        canvas.translate(lerp(0, width / 8, progress), 0);

        // Rotate drawing of icon
        float degrees = lerp(0, 90, expanded ? 1 - progress : progress) + (expanded ? 90 : 0);
        // The angle runs 0 to 90 while expanding and 90 to 180 while collapsing, so each run turns
        // the same way, about the bounds centre.
        canvas.rotate(degrees, this.width / 2, height / 2);

        // Centres the shape's current width horizontally and puts its base half the local width
        // below centre, which centres it vertically at progress 0.
        canvas.translate((this.width / 2) - ((2 * topLeftBarFinalSize + topLeftBarOriginX) / 2),
                (height / 2) + (width / 2));

        // Draw to canvas
        canvas.drawPath(firstPath, paint);
        if (progress != 1) {
            canvas.drawPath(secondPath, paint);
        }

        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect r) {
        super.onBoundsChange(r);
        bounds.set(r);
        width = bounds.width();
        height = bounds.height();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    public interface ShouldAnimate {
        boolean shouldAnimate();
    }
}
