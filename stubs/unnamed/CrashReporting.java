package unnamed;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric's setup, Fabric.with(Context, Kit...) (Fabric comes with Crashlytics, from
 * the closed Fabric repository): install writes the kit it is given to the log.
 */
public class CrashReporting {

    public static void install(Context context, Crashlytics kit) {
        Log.i("Fabric", "Installed " + kit.getClass().getName() + " for " + context.getPackageName());
    }
}
