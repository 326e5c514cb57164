/*
 * Keeps the order and visibility of the library tabs in one preference string such as
 * "0:y;1:y;5:n", where each entry is a tab type and a y/n visibility flag. parseTabs turns that
 * string into TabItem objects and looks up each title resource in tabTitles. saveTabs writes a
 * list back in the same format, so list order is tab order. getTabs returns every parsed entry,
 * while getVisibleTabs keeps only the flagged ones.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class TabPrefs {

    /**
     * Maps tab type to title resource; a type not in this table gets title 0, the SparseIntArray
     * default.
     */
    private static final SparseIntArray tabTitles;

    /*
        ordinal -> tab position
        id -> tab id
        y/n
     */
    static {
        tabTitles = new SparseIntArray();
        tabTitles.put(0, R.string.albums);
        tabTitles.put(1, R.string.artists);
        tabTitles.put(2, R.string.folders);
        tabTitles.put(3, R.string.genres);
        tabTitles.put(4, R.string.songs);
        tabTitles.put(5, R.string.playlists);
    }

    public static List<TabItem> getTabs(Context context) {
        return parseTabs(context, false);
    }

    private static List<TabItem> parseTabs(Context context, boolean onlyVisible) {
        List<TabItem> tabs = new ArrayList<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String tabsString = sp.getString("tabs", "0:y;1:y;2:y;3:y;4:y;5:n");
        // Adds the playlists entry, hidden, when the stored string holds no '5' character, e.g.
        // "0:y;1:n" becomes "0:y;1:n;5:n".
        if (!tabsString.contains("5")) {
            tabsString += ";5:n";
        }
        String[] split = tabsString.split(";");

        for (String s : split) {
            final String[] split1 = s.split(":");
            // Entries that do not split into exactly two parts on ':' are skipped silently; a
            // non-numeric type throws below and is logged and skipped.
            if (split1.length == 2) {
                try {
                    int id = Integer.parseInt(split1[0]);
                    TabItem tab = new TabItem();
                    tab.type = id;
                    tab.title = tabTitles.get(id);
                    tab.checked = "y".equals(split1[1]);

                    if (onlyVisible) {
                        if (tab.checked) {
                            tabs.add(tab);
                        }
                    } else {
                        tabs.add(tab);
                    }
                } catch (Throwable t) {
                    AppLog.logError("Error when parsing action definitions: ", t);
                }
            }
        }
        return tabs;

    }

    public static void saveTabs(Context context, List<TabItem> items) {
        StringBuilder sb = new StringBuilder();
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            TabItem tabItem = items.get(i);
            sb.append(tabItem.type);
            sb.append(":");
            sb.append(tabItem.checked ? "y" : "n");
            // The separator goes only between entries; an empty list stores "", which parses back
            // to a single hidden type 5 tab.
            if (i != size - 1) {
                sb.append(";");
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tabs", sb.toString()).apply();
    }

    public static List<TabItem> getVisibleTabs(Context context) {
        return parseTabs(context, true);
    }
}
