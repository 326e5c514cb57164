/*
 * Keeps rating-prompt counters in a private SharedPreferences file and decides when the prompt is
 * due. trackLaunch counts at most one launch per 24-hour window. Each showRatePromptIfNeeded call
 * that does not show the dialog adds one hit. Once both thresholds are reached, the dialog appears
 * on every call until one of its buttons resets the counters. "Rate now" and "no thanks" also
 * switch tracking off, while "later" leaves it on so counting restarts from zero.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Displays an app rating dialog to the user once the app has been used often enough
 */

public class AppRater {

    private static final String PREF_ID = "rater";
    private static final String PREF_TRACK = "track";
    private static final String PREF_LAUNCHES = "launches";
    private static final String PREF_HITS = "hits";
    private static final String PREF_TRACK_TIME = "track_time";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the long suffixes keep the product in long
     * arithmetic.
     */
    private static final long DAY = 24l * 60l * 60l * 1000l;

    public static void showRatePromptIfNeeded(final Context context) {
        if (context == null) return;

        final SharedPreferences pref = context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        // Tracking defaults to on for a fresh install; once resetRater stores false, both this
        // method and trackLaunch do nothing.
        boolean track = pref.getBoolean(PREF_TRACK, true);

        int trackCount = 3;
        int hitCount = 30;

        if (track) {
            int launches = pref.getInt(PREF_LAUNCHES, 0);
            int hits = pref.getInt(PREF_HITS, 0);


            // Both thresholds must hold. For example, 30 hits with only 2 counted launches still
            // takes the else branch, so hits can grow past 30 while launches lag. Hits are not
            // incremented while the dialog is due, so it reappears on each call until a button is
            // pressed.
            if (hits >= hitCount && launches >= trackCount) {
                String appName = AppUtils.getAppName(context);
                MessageDialog dialog = new MessageDialog(context,
                        context.getString(R.string.rate_app, appName),
                        context.getString(R.string.rate_message, appName));

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.rate_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.openMarketDetails(context, context.getPackageName());
                                resetRater(context, false);
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no_thanks),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetRater(context, false);
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Later" zeroes both counters but keeps tracking on, so the
                                // prompt needs another 3 counted launches and 30 hits.
                                resetRater(context, true);
                            }
                        });

                dialog.show();

            } else {
                pref.edit().putInt(PREF_HITS, hits + 1).apply();
            }
        }
    }

    public static void trackLaunch(final Context context) {
        if (context == null) return;

        final SharedPreferences pref = context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        boolean track = pref.getBoolean(PREF_TRACK, true);

        if (track) {
            long trackTime = pref.getLong(PREF_TRACK_TIME, 0);
            int launches = pref.getInt(PREF_LAUNCHES, 0);

            long cur = System.currentTimeMillis();

            // A stored time of 0 makes the gap huge, so the first launch always counts. Launches
            // at 09:00 and 20:00 on the same day count once; the stored time only moves when a
            // launch is counted, so the next one counts strictly more than 24 hours later.
            if ((cur - trackTime) > DAY) {
                pref.edit().putInt(PREF_LAUNCHES, launches + 1).putLong(PREF_TRACK_TIME, cur)
                        .apply();
            }
        }
    }

    /**
     * The flag becomes the new PREF_TRACK value: false stops all further tracking, true restarts
     * counting from zero.
     */
    private static void resetRater(Context context, boolean reset) {
        context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE).edit().putInt(PREF_LAUNCHES, 0)
                .putInt(PREF_HITS, 0).putBoolean(PREF_TRACK, reset).apply();
    }
}
