package com.connection.auth2;

/** Flags of the auth flow: the second-factor selection in progress, and extended auth logging. */
public final class AuthFlags {
    private static volatile boolean s_selection;

    private AuthFlags() {
    }

    public static void setSelection(boolean selection) {
        s_selection = selection;
    }

    public static boolean isSelection() {
        return s_selection;
    }

    /** A second-factor selection is over. */
    public static void resetSelection() {
        s_selection = false;
    }

    public static boolean extendedLogging() {
        return AuthDebug.isDebugEnabled();
    }
}
