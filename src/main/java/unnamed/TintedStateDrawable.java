/*
 * Shows one drawable in every state and tints it with a SRC_ATOP color filter: pressedColor while
 * state_pressed is set, normalColor otherwise.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class TintedStateDrawable extends StateListDrawable {

    private final int normalColor;
    private final int pressedColor;

    public TintedStateDrawable(Drawable base, int normal, int pressed) {
        if (base != null) {
            base.mutate();
        }

        this.normalColor = normal;
        this.pressedColor = pressed;

        // An empty state set matches any state, so base is the only child.
        addState(new int[0], base);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;

        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }

        setColorFilter(pressed ? pressedColor : normalColor, PorterDuff.Mode.SRC_ATOP);

        return super.onStateChange(states);
    }
}
