/*
 * Resolves app themes from a fixed list of style resources and a theme-name preference that
 * defaults to "Tuna". Each style carries a name attribute. hasTheme and findThemeId read that
 * attribute style by style to match a name, and getCurrentThemeId joins the stored preference with
 * that lookup to pick the style to apply. getThemeInfos resolves the name and several colors of
 * every style for display, in list order. The remaining methods read single attributes from
 * whatever theme a context already has.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

public class ThemeHelper {

    /**
     * This order is the order getThemeInfos returns and the search order for name lookups; names
     * are compared exactly, case included.
     */
    private static int[] themeIds;

    static {
        themeIds = new int[]{
                R.style.AppTheme_Tuna,
                R.style.AppTheme_Light_NeonBlue,
                R.style.AppTheme_Amaranth,
                R.style.AppTheme_Light_ForestGreen,
                R.style.AppTheme_Light_BlackRock,
                R.style.AppTheme_BurntSienna,
                R.style.AppTheme_Light_Tarawera,
                R.style.AppTheme_Light_DodgerBlue,
                R.style.AppTheme_Light_Ruby,
                R.style.AppTheme_BrightGray,
                R.style.AppTheme_Light_Seance,
                R.style.AppTheme_Light_TreePoppy,
                R.style.AppTheme_Watercourse,
                R.style.AppTheme_Endeavour,
                R.style.AppTheme_Light_IrisBlue,
                R.style.AppTheme_MediumPurple,
                R.style.AppTheme_Shark,
                R.style.AppTheme_Light_Orange,
                R.style.AppTheme_Black
        };
    }

    public static int getCurrentThemeId(Context context) {
        return findThemeId(context, getThemeName(context));
    }

    public static int getAttrData(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, references are followed, so data holds the final value, e.g. a
        // packed ARGB int for a color attribute.
        context.getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }

    public static boolean hasTheme(Context context, String name) {
        for (int id: themeIds) {
            // Reads only this style's name attribute without applying the style to the theme; the
            // array is recycled before the next style is read.
            final TypedArray array = context.getTheme().obtainStyledAttributes(id, new int[]{R.attr.name});
            final String themeName = array.getString(0);
            array.recycle();
            if (name.equals(themeName)) {
                return true;
            }
        }
        return false;
    }

    public static String getThemeName(Context context) {
        // Only the name is stored, and getCurrentThemeId maps it to a style, so a name that
        // matches no style yields the Tuna style rather than an error.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "Tuna");
    }

    public static void setThemeName(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", name).apply();
    }

    private static int findThemeId(Context context, String name) {
        for (int id : themeIds) {
            final TypedArray array = context.getTheme().obtainStyledAttributes(id, new int[]{R.attr.name});
            final String themeName = array.getString(0);
            array.recycle();
            if (name.equals(themeName)) {
                return id;
            }
        }
        // Reached when no listed style carries the given name.
        return R.style.AppTheme_Tuna;
    }

    public static String getCurrentThemeName(Context context) {
        TypedValue tv = new TypedValue();
        // Unlike getThemeName, which reads the preference, this reads the name attribute of the
        // theme the context is actually using.
        context.getTheme().resolveAttribute(R.attr.name, tv, true);
        return tv.string.toString();
    }

    public static List<ThemeInfo> getThemeInfos (Context context) {
        List<ThemeInfo> themeInfos = new ArrayList<ThemeInfo>();
        // One wrapper is created for the first style and then retargeted with setTheme for each
        // following style.
        ContextThemeWrapper ctw = null;
        for (int i : themeIds) {
            if (ctw == null) {
                ctw = new ContextThemeWrapper(context, i);
            } else {
                ctw.setTheme(i);
            }
            TypedValue tv = new TypedValue();
            ctw.getTheme().resolveAttribute(R.attr.name, tv, true);
            ThemeInfo themeInfo = new ThemeInfo();

            themeInfo.themeRes = i;
            // The name is copied out before tv is reused for the color lookups below, which
            // overwrite its fields.
            themeInfo.name = tv.string.toString();

            ctw.getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
            // Each color is read right after its own resolveAttribute call, because every lookup
            // shares the same TypedValue.
            themeInfo.colorPrimary = tv.data;

            ctw.getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
            themeInfo.colorAccent = tv.data;

            ctw.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
            themeInfo.textColorPrimary = tv.data;

            ctw.getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
            themeInfo.textColorSecondary = tv.data;

            ctw.getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true);
            themeInfo.windowBackground = tv.data;

            ctw.getTheme().resolveAttribute(R.attr.lightTextPrimary, tv, true);
            themeInfo.lightTextPrimary = tv.data;

            ctw.getTheme().resolveAttribute(R.attr.lightTextSecondary, tv, true);
            themeInfo.lightTextSecondary = tv.data;

            themeInfos.add(themeInfo);
        }

        return themeInfos;
    }

    public static boolean isLightPalette(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.lightPalette, tv, true);
        // A true boolean attribute resolves to non-zero data, so zero data counts as false.
        return tv.data != 0;
    }

    public static boolean isLightTheme(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, tv, true);
        return tv.data != 0;
    }

}
