/*
 * Calls onRepeat while a view stays pressed: ACTION_DOWN schedules the first call after
 * initialDelay, and each call reposts itself every repeatInterval until ACTION_UP or ACTION_CANCEL
 * removes it; the count restarts on each press.
 */
package unnamed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public abstract class RepeatingTouchListener implements View.OnTouchListener {

    private Handler handler = new Handler();
    private int initialDelay;
    private final int repeatInterval;
    private int repeatCount = 0;

    public RepeatingTouchListener(int initialDelayInMS, int repeatIntervalInMS) {
        initialDelay = initialDelayInMS;
        repeatInterval = repeatIntervalInMS;
    }

    private Runnable repeatRunnable = new Runnable() {
        public void run() {
            handler.postDelayed(this, repeatInterval);
            repeatCount++;
            onRepeat(repeatCount);
        }
    };

    public abstract void onRepeat(int repeatCount);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                // Once a repeat has fired, the release is consumed and the pressed state cleared,
                // so the view does not also handle it as a click; a short tap returns false.
                if (repeatCount > 0) {
                    if (v != null) {
                        v.setPressed(false);
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                repeatCount = 0;
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelay);
                break;
        }

        return false;
    }
}
