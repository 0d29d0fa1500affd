package cylerel.shared.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The logout state of the app (why and whether the user is being logged out) and the
 * inactivity timer: after timeoutMs without user activity (resetTimer) the logout action runs.
 * logout() ends on the screen the caller gives, or the app's start screen.
 */
public class AutoLogoutMgr {

    public enum STATE {
        /** Logged in, nothing pending. */
        NONE,
        /** The inactivity time ran out; the logout is about to run. */
        AUTO_LOGOUT_PENDING,
        /** A logout for another reason (user, server, redirect) is running. */
        OTHER_LOGOUT,
        /** Logged out. */
        LOGGED_OUT
    }

    public static volatile STATE s_state = STATE.NONE;
    public static volatile long s_timeoutMs;
    public static volatile Runnable s_logoutAction;
    public static volatile boolean s_started;

    public static final Runnable s_timeout = () -> onTimeout();

    public static STATE getState() {
        return s_state;
    }

    public static void setState(STATE state) {
        s_state = state;
    }

    public static boolean isAutoLogoutPending() {
        return s_state == STATE.AUTO_LOGOUT_PENDING;
    }

    public static boolean isLoggingOut() {
        return s_state == STATE.AUTO_LOGOUT_PENDING || s_state == STATE.OTHER_LOGOUT;
    }

    public static boolean isLoggedOut() {
        return s_state == STATE.LOGGED_OUT;
    }

    /** Inactivity time before the logout; 0 turns the timer off. */
    public static void setTimeout(long timeoutMs, Runnable logoutAction) {
        s_timeoutMs = timeoutMs;
        s_logoutAction = logoutAction;
        if (s_started) {
            resetTimer();
        }
    }

    /** A session starts: nothing pending, the timer runs. */
    public static void start() {
        s_started = true;
        s_state = STATE.NONE;
        resetTimer();
    }

    public static void stop() {
        s_started = false;
        BaseTwsPlatform.removeCallbacks(s_timeout);
    }

    /** The user did something: the inactivity time starts again. */
    public static void resetTimer() {
        BaseTwsPlatform.removeCallbacks(s_timeout);
        if (s_started && s_timeoutMs > 0) {
            BaseTwsPlatform.postToUiDelayed(s_timeout, s_timeoutMs);
        }
    }

    public static void onTimeout() {
        Runnable action = s_logoutAction;
        if (!s_started || isLoggingOut() || action == null) {
            return;
        }
        Log.i("aTws", "AutoLogoutMgr: inactivity time over, logging out");
        s_state = STATE.AUTO_LOGOUT_PENDING;
        action.run();
    }

    /** The logout is done: stop the timer and open next (or the app's start screen). */
    public static void logout(Context context, Intent next) {
        stop();
        s_state = STATE.LOGGED_OUT;
        if (context == null) {
            return;
        }
        Intent intent = next != null ? next : ViewHelper.launcherIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
