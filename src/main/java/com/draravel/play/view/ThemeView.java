/*
 * Checkable swatch that previews a ThemeInfo as filled concentric circles sized from the smaller
 * side of the view, with a check image drawn over the whole view when checked. setChecked and
 * setTheme redraw only when the value actually changes, and toggle goes through setChecked.
 */
package com.draravel.play.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import unnamed.R;
import unnamed.AppUtils;
import unnamed.ThemeInfo;

public class ThemeView extends View implements Checkable {
	private ThemeInfo theme;
	private final Rect bounds = new Rect();
	private boolean checked = false;
	private final Paint paint = new Paint();
	private final Drawable checkDrawable;

	public ThemeView(Context context) {
		this(context, null);
	}

	public ThemeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ThemeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setAntiAlias(true);

		checkDrawable = AppUtils.getDrawableSafe(context, R.drawable.img_check);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (theme != null) {
			// Circles are drawn largest first, each over the centre of the one before: window
			// background at the full radius, primary colour at 0.4 and 0.3, accent at 0.2 and
			// primary text at 0.1 of it. On a 100 × 80 view the radius is 40.
			float radius = Math.min(getWidth(), getHeight()) / 2f;
			paint.setColor(theme.windowBackground);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);

			paint.setColor(theme.colorPrimary);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.4f, paint);

			paint.setColor(theme.colorPrimary);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.3f, paint);

			paint.setColor(theme.colorAccent);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.2f, paint);

			paint.setColor(theme.textColorPrimary);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.1f, paint);

		}

		if (checked) {

			bounds.set(0, 0, getWidth(), getHeight());

			// The check drawable is stretched over the whole view, and its bounds are reset only
			// when the view size differs from them.
			if (!bounds.equals(checkDrawable.getBounds())) {
				checkDrawable.setBounds(bounds);
			}

			checkDrawable.draw(canvas);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		if (checked != this.checked) {
			this.checked = checked;
			invalidate();
		}
	}

	public void setTheme(ThemeInfo theme) {
		// Themes are compared by reference, so a different object with the same colours still
		// causes a redraw.
		if (theme != this.theme) {
			this.theme = theme;
			invalidate();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

}
