package fyi;

import cylerel.shared.fyi.FyiUnreadCounterMgr;

/**
 * The user's FYI settings as the app sees them. FYI notifications are enabled for a paid login
 * (whose push handler the unread counter follows); other logins get TWS push messages instead.
 */
public final class FyiSettings {

    private static final FyiSettings s_instance = new FyiSettings();

    private FyiSettings() {
    }

    public static FyiSettings instance() {
        return s_instance;
    }

    public boolean isEnabled() {
        return FyiUnreadCounterMgr.INSTANCE.isActive();
    }
}
