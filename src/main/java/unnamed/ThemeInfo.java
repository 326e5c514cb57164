package unnamed;

/**
 * One theme as ThemeHelper.getThemeInfos reads it: its style, its name and the colours it resolves.
 */
public class ThemeInfo {
    public int themeRes;
    public String name;
    public int colorPrimary;
    public int colorAccent;
    public int textColorPrimary;
    public int textColorSecondary;
    public int windowBackground;
    public int lightTextPrimary;
    public int lightTextSecondary;
}
