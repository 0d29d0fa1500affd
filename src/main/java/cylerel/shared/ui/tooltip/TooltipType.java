package cylerel.shared.ui.tooltip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The onboarding tooltips. Each is shown once: showing it marks it shown, in the app's
 * preferences once a tooltip has been made with a context (in memory before that). DUMMY is
 * never marked, so it can be shown again.
 */
public enum TooltipType {
    WATCHLIST_LIBRARY,
    PRESET_ERROR_HELP,
    CHART_TRADER,
    HOT_NEWS,
    TAPPABLE_COLUMN_INFO,
    TAPPABLE_COLUMN_INTRO,
    LOGIN_PAPER_LIVE,
    HOME_WHAT_IS_NEW,
    MARKETS_PAGE,
    ACCOUNT_MENU_INTRODUCTION,
    DUMMY;

    private static final String PREFS = "cylerel.tooltips";
    private static final Set<TooltipType> s_shown = new HashSet<>();
    private static SharedPreferences s_prefs;

    static synchronized void init(Context context) {
        if (s_prefs == null && context != null) {
            s_prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }

    public synchronized boolean isShown() {
        if (this == DUMMY) {
            return false;
        }
        return s_shown.contains(this) || (s_prefs != null && s_prefs.getBoolean(name(), false));
    }

    public synchronized void markShown() {
        if (this == DUMMY) {
            return;
        }
        s_shown.add(this);
        if (s_prefs != null) {
            s_prefs.edit().putBoolean(name(), true).apply();
        }
    }
}
