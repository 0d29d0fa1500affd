package cylerel.shared.ui.component;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * WebView that the app creates only after checking that the system WebView can be used. The check
 * looks at the installed WebView package: none (or one that fails to load) is UNAVAILABLE, a major
 * version below MIN_MAJOR_VERSION is OLD_VERSION. The user may choose to go on with an old version,
 * which sets the state to AVAILABLE for the rest of the process.
 */
public class GuardedWebView extends WebView {

    public enum State { AVAILABLE, OLD_VERSION, UNAVAILABLE }

    /**
     * Oldest WebView major version the app's pages are known to work with.
     */
    public static final int MIN_MAJOR_VERSION = 70;

    private static volatile State s_state;

    public GuardedWebView(Context context) {
        super(context);
    }

    public GuardedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuardedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The WebView state, checked once and then remembered.
     */
    public static State state() {
        State state = s_state;
        if (state == null) {
            state = checkState();
            s_state = state;
        }
        return state;
    }

    /**
     * Overrides the checked state, e.g. AVAILABLE when the user continues with an old WebView.
     */
    public static void state(State state) {
        s_state = state;
    }

    public static boolean isAvailable() {
        return state() == State.AVAILABLE;
    }

    public static boolean isAvailableOrOld() {
        State state = state();
        return state == State.AVAILABLE || state == State.OLD_VERSION;
    }

    /**
     * Lets pages loaded from file: URLs keep cookies. Must run before the first WebView is made;
     * does nothing while WebView is unavailable.
     */
    public static void setAcceptFileSchemeCookies() {
        if (!isAvailableOrOld()) {
            return;
        }
        try {
            CookieManager.setAcceptFileSchemeCookies(true);
        } catch (Throwable t) {
            Log.e("GuardedWebView", "Unable to accept file scheme cookies", t);
        }
    }

    private static State checkState() {
        try {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            if (info == null) {
                return State.UNAVAILABLE;
            }
            return majorVersion(info.versionName) < MIN_MAJOR_VERSION ? State.OLD_VERSION : State.AVAILABLE;
        } catch (Throwable t) {
            Log.e("GuardedWebView", "WebView check failed", t);
            return State.UNAVAILABLE;
        }
    }

    /**
     * The number before the first dot of a version name such as "120.0.6099.43", or 0.
     */
    static int majorVersion(String versionName) {
        if (versionName == null) {
            return 0;
        }
        int dot = versionName.indexOf('.');
        String major = dot < 0 ? versionName : versionName.substring(0, dot);
        try {
            return Integer.parseInt(major.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
