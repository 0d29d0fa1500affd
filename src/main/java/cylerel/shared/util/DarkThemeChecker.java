package cylerel.shared.util;

import android.content.Context;
import android.content.res.Configuration;

/** Whether the screen currently shows the dark (night) theme. */
public class DarkThemeChecker {

    private DarkThemeChecker() {
    }

    public static boolean isDarkTheme(Context context) {
        if (context == null) {
            return false;
        }
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDark(Context context) {
        return isDarkTheme(context);
    }

    /** "dark" or "light", as web pages expect it. */
    public static String getThemeName(Context context) {
        return isDarkTheme(context) ? "dark" : "light";
    }
}
