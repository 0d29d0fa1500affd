package cylerel.shared.app;

/**
 * Whether the user cancelled the login in progress; login steps that are still running check it
 * and stop. A new login clears it.
 */
public class LoginCancellation {

    public static volatile boolean s_cancelled;

    public static void setCancelled(boolean cancelled) {
        s_cancelled = cancelled;
    }

    public static boolean isCancelled() {
        return s_cancelled;
    }
}
