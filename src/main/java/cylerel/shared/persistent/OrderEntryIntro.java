package cylerel.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import cylerel.app.R;
import strings.ResourceStrings;

/**
 * The introductions of order-entry features: each is shown until the user closes it, and its
 * "new" badge until the feature is first used. Kept in the app's preferences.
 */
public enum OrderEntryIntro {
    OCA(R.string.ONE_CANCELS_ANOTHER, R.string.order_entry_intro_oca_text),
    CONDITIONAL_ORDERS(R.string.ABOUT_CONDITIONAL_ORDERS, R.string.order_entry_intro_conditional_text);

    private static final String PREFS_NAME = "cylerel.app.order_entry_intro";

    private final int m_titleRes;
    private final int m_textRes;

    OrderEntryIntro(int titleRes, int textRes) {
        m_titleRes = titleRes;
        m_textRes = textRes;
    }

    public int titleRes() {
        return m_titleRes;
    }

    public int textRes() {
        return m_textRes;
    }

    private static SharedPreferences prefs() {
        Context context = ResourceStrings.context();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean flag(String suffix) {
        SharedPreferences p = prefs();
        return p != null && p.getBoolean(name() + suffix, false);
    }

    private void setFlag(String suffix, boolean value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putBoolean(name() + suffix, value).apply();
        }
    }

    /** Not closed by the user yet. */
    public boolean canBeShown() {
        return !flag("_closed");
    }

    public void close() {
        setFlag("_closed", true);
    }

    /** The "new" badge shows until the feature was used. */
    public boolean badgeCanBeShown() {
        return !flag("_badge_hidden");
    }

    public void hideNewBadge() {
        setFlag("_badge_hidden", true);
    }

    /** After an app upgrade the introductions show again, so existing users learn of the features. */
    public static void initDefaults(boolean upgrade) {
        if (upgrade) {
            for (OrderEntryIntro intro : values()) {
                intro.setFlag("_closed", false);
            }
        }
    }
}
