/*
 * Draws the view's image clipped to a circle, laid over a filled circle that shows as a ring of
 * borderWidth pixels. Each time an image is set, updateShader turns the drawable into a bitmap and
 * puts a clamped BitmapShader on imagePaint. updateMatrix scales and centres that bitmap to cover
 * the area inside the ring. onDraw reads the canvas clip bounds as the view size, redoes the
 * matrix when they change, then draws the border circle and the smaller image circle. The matrix
 * depends on bounds, bitmap and borderWidth together, so it is recomputed only when bounds change
 * or an image is set.
 */
package com.draravel.play.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import unnamed.R;
import unnamed.AppUtils;

/**
 * A custom view to support circle image with border.
 */
public class CircleImageView extends AppCompatImageView {

    /**
     * Last clip bounds seen in onDraw; starts empty, so updateMatrix does nothing until the first
     * draw fills it.
     */
    private final Rect bounds = new Rect();
    private final Matrix matrix = new Matrix();
    private final Rect clipBounds = new Rect();
    /**
     * Null when no drawable is set, which makes onDraw draw nothing at all.
     */
    private Bitmap bitmap;
    private BitmapShader shader;
    private Paint imagePaint;
    private Paint borderPaint;

    /**
     * Stays 0 when the border attribute is false, so the image circle then takes the full radius.
     */
    private int borderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        // An image from the layout was set by the super constructor, before the paints existed.
        updateShader();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);

        boolean border = a.getBoolean(R.styleable.CircleImageView_border, true);
        if (border) {
            // 4dp converted to pixels and rounded to nearest, e.g. density 2.625 gives 10.5 + 0.5,
            // truncated to 11.
            int defaultBorderSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()) + 0.5);
            setBorderWidth(a.getDimensionPixelOffset(R.styleable.CircleImageView_border_width, defaultBorderSize));
            // -1 is the ARGB int 0xFFFFFFFF, opaque white.
            setBorderColor(a.getColor(R.styleable.CircleImageView_border_color, -1));
        }

        a.recycle();
    }

    private void updateShader() {
        // The super constructor reaches here before the paints are assigned, so it must return
        // without touching them.
        if (imagePaint == null) {
            return;
        }

        bitmap = toBitmap(getDrawable());

        if (bitmap != null) {
            // CLAMP repeats edge pixels past the bitmap; with the cover scaling below, the circle
            // is always filled by the image itself.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(shader);
            updateMatrix();
        } else {
            imagePaint.setShader(null);
        }

        // Non-bitmap drawables get their filter cleared so a filter from a previous bitmap image
        // does not linger.
        if (getDrawable() instanceof BitmapDrawable) {
            imagePaint.setColorFilter(AppUtils.getBitmapColorFilter((BitmapDrawable) getDrawable()));
        } else {
            imagePaint.setColorFilter(null);
        }
    }

    private void updateMatrix() {
        // Before the first draw the bounds are empty; onDraw calls this again once they are known.
        if (bounds.width() == 0 || bounds.height() == 0) {
            return;
        }

        matrix.reset();

        float dx = 0;
        float dy = 0;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Size inside the ring on both sides, e.g. a 100x100 view with a 4px border leaves 92x92.
        int executedWidth = bounds.width() - borderWidth * 2;
        int executedHeight = bounds.height() - borderWidth * 2;

        float scale;

        // Cross-multiplied aspect comparison: true when the bitmap is wider than the target. E.g.
        // bitmap 200x100 into 92x92 gives scale 0.92, width 184 and dx -46, so the sides are
        // cropped evenly.
        if (bitmapWidth * executedHeight > executedWidth * bitmapHeight) {
            scale = executedHeight / (float) bitmapHeight;
            dx = (executedWidth - bitmapWidth * scale) * 0.5f;
        } else {
            scale = executedWidth / (float) bitmapWidth;
            dy = (executedHeight - bitmapHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // Translation is applied after scaling, rounded to whole pixels and shifted by borderWidth
        // so the image starts inside the ring.
        matrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);

        shader.setLocalMatrix(matrix);
    }

    /**
     * Gets the {@link Drawable} as a {@link Bitmap}
     *
     * @param drawable the {@code Drawable}
     * @return the {@code Bitmap}
     */
    public Bitmap toBitmap(Drawable drawable) {

        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Non-bitmap drawables are rasterized at their intrinsic size; a drawable reporting -1 or
        // 0 for a size, such as a plain color, is rasterized at one pixel on that side.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The drawable is drawn at the bitmap's full size, so the result matches the sizes chosen
        // above.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        // The clip bounds stand in for the view size; comparing them each frame means the matrix
        // is rebuilt only on a size change.
        canvas.getClipBounds(clipBounds);
        if (!bounds.equals(clipBounds)) {
            bounds.set(clipBounds);
            updateMatrix();
        }

        // The smaller side sets the diameter so the circle fits in non-square views.
        int canvasSize = canvas.getWidth();
        if (canvas.getHeight() < canvasSize) {
            canvasSize = canvas.getHeight();
        }

        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;

        // E.g. a 100px canvas with a 4px border gives radius 50 - 4 = 46.
        float radius = (canvasSize / 2f) - borderWidth;

        // The full-size border circle goes first; the image circle drawn over it leaves a ring
        // exactly borderWidth wide.
        canvas.drawCircle(x, y, canvasSize / 2f, borderPaint);
        canvas.drawCircle(x, y, radius, imagePaint);
    }

    /**
     * Set the border color of the circle image.
     *
     * @param borderColor the border color
     */
    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }
    }

    /**
     * Set the border width of the circle image.
     *
     * @param borderWidth the border width
     */
    public void setBorderWidth(int borderWidth) {
        // Neither redraws nor rebuilds the matrix; the new width takes effect on the next draw for
        // the radius and on the next bounds change or image set for the image scale.
        this.borderWidth = borderWidth;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // super runs first so updateShader reads the new drawable through getDrawable.
        super.setImageDrawable(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateShader();
    }
}
