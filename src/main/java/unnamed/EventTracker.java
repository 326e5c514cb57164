package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's analytics events. No analytics service is named, so each event (category, action,
 * label) is recorded through AppLog, and the actions tracked since init are remembered so that
 * one-time events are sent once.
 */
public class EventTracker {

    private static final Set<String> trackedActions = Collections.synchronizedSet(new HashSet<String>());

    public static void init(Context context) {
        trackedActions.clear();
        AppLog.logInfo("Event tracking started for " + context.getPackageName());
    }

    public static void track(String category, String action, String label) {
        trackedActions.add(action);
        AppLog.logInfo("Event: " + category + " / " + action + " / " + label);
    }

    public static boolean isTracked(String action) {
        return trackedActions.contains(action);
    }
}
