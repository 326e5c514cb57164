/*
 * Runs a callback once after a set number of minutes. The Handler belongs to the constructing
 * thread, so the Timer thread only posts the callback there.
 */
package unnamed;

import android.os.Handler;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SleepTimer {
    private final Runnable callback;
    private final Handler handler = new Handler();
    private final long endTime;
    private Timer timer;

    public SleepTimer(int minutes, Runnable callback) {
        this.callback = callback;
        // For 30 minutes this adds 30 * 60 * 1000 = 1,800,000 ms to the current time.
        this.endTime = System.currentTimeMillis() + minutes * 60 * 1000; // convert to milliseconds

        final Timer scheduledTimer = new Timer();
        this.timer = scheduledTimer;
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (SleepTimer.this.callback != null) {
                    handler.post(SleepTimer.this.callback);
                }
                // The timer cancels itself after firing; cancel() stops it before then.
                scheduledTimer.cancel();
            }
        }, new Date(endTime));
    }

    public long getRemainingMillis() {
        long remaining = endTime - System.currentTimeMillis();
        return remaining <= 0 ? 0 : remaining;
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
