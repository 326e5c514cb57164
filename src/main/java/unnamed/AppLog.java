/*
 * Static logging helpers that write to Logcat under one fixed tag, formatting the message with
 * MessageFormat only when arguments are given. Exceptions go either to Logcat or to Crashlytics,
 * depending on debugEnabled. A shared timestamp lets markTime and logTiming measure the interval
 * between calls.
 */
package unnamed;

import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.text.MessageFormat;

public class AppLog {

    private static String tag = "com.example.audio";
    /**
     * Zero until markTime or logTiming first runs, so a logTiming call with no earlier markTime
     * reports the time since the epoch.
     */
    private static long lastTimestamp = 0L;

    public static void markTime() {
        lastTimestamp = System.currentTimeMillis();
    }

    public static void logTiming(String message) {
        long l1 = System.currentTimeMillis();

        boolean uiThread = Looper.myLooper() == Looper.getMainLooper();
        String hint = uiThread ? "-UI Thread- " : "-Non UI Thread- ";

        long diff = l1 - lastTimestamp;
        String msg = null;
        // The test is strictly greater, so 1000 ms prints as "1000 milliseconds" while 2500 ms
        // prints as "2.5 seconds".
        if (diff > 1000) {
            msg = hint + message + ": " + diff / 1000f + " seconds.";
        } else {
            msg = hint + message + ": " + diff + " milliseconds.";
        }

        if (uiThread) {
            Log.w(tag, msg);
        } else {
            Log.i(tag, msg);
        }
        // The clock is read again after logging, so the next interval leaves out the time spent
        // writing this entry.
        lastTimestamp = System.currentTimeMillis();
    }

    public static void logError(String message, Throwable t, Object... args) {
        String msg = message;
        if (args != null && args.length > 0) {
            msg = formatMessage(msg, args);
        }

        if (t != null) {
            Log.e(tag, msg, t);
        } else {
            Log.e(tag, msg);
        }
    }

    /**
     * When true, exceptions are printed to Logcat; when false, the default, they are sent to
     * Crashlytics instead.
     */
    public static boolean debugEnabled = false;

    public static void logInfo(String message, Object... args) {
        String msg = message;
        if (args != null && args.length > 0) {
            msg = formatMessage(msg, args);
        }

        Log.i(tag, msg);
    }

    public static void logException(Throwable t) {
        if (debugEnabled) {
            Log.e(tag, "Exception: ", t);
        } else {
            Crashlytics.logException(t);
        }
    }

    public static void logWarning(String message, Object... args) {
        String msg = message;
        if (args != null && args.length > 0) {
            msg = formatMessage(msg, args);
        }

        Log.w(tag, msg);
    }

    public static void logErrorMessage(String message, Object... args) {
        logError(message, null, args);
    }

    public static void logDebug(String message, Object... args) {
        String msg = message;
        if (args != null && args.length > 0) {
            msg = formatMessage(msg, args);
        }

        Log.d(tag, msg);
    }

    private static String formatMessage(String message, Object... args) {
        String result = message;
        try {
            result = MessageFormat.format(message, args);
        } catch (Throwable t) {
            logException(t);
        }

        return result;
    }
}
