package authdialog;

import android.app.Activity;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.TimedLogger;

/**
 * Asks the user to confirm a stored login with the PIN or the fingerprint: fingerprint when the
 * device has an enrolled fingerprint, else the PIN. Each manager's callback is registered under
 * its uid, so a dialog restored after recreation finds it (callbackFor). Whether the dialogs
 * explain the stored login at length (extended info) is set by the session's settings.
 */
public abstract class BaseAuthDialogManager {
    private static final Map<Long, AuthCallback> s_callbacks = new ConcurrentHashMap<>();
    private static volatile Application s_app;
    private static volatile boolean s_extendedInfo;
    private static volatile boolean s_extendedFingerprintInfo;

    private final FragmentManager m_fragmentManager;
    private final AuthCallback m_callback;

    public BaseAuthDialogManager(FragmentManager fragmentManager, AuthCallback callback) {
        m_fragmentManager = fragmentManager;
        m_callback = callback;
        if (callback != null) {
            s_callbacks.put(callback.callUid(), callback);
        }
    }

    public static AuthCallback callbackFor(long uid) {
        return s_callbacks.get(uid);
    }

    /** Keeps the application for the fingerprint check and logs the screens' lifecycle with the timed logger. */
    public static void registerLifecycle(final TimedLogger log, Application application) {
        s_app = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                log.log("created " + activity.getClass().getSimpleName());
            }
            @Override public void onActivityResumed(Activity activity) {
                log.log("resumed " + activity.getClass().getSimpleName());
            }
            @Override public void onActivityPaused(Activity activity) {
                log.log("paused " + activity.getClass().getSimpleName());
            }
            @Override public void onActivityDestroyed(Activity activity) {
                log.log("destroyed " + activity.getClass().getSimpleName());
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    /** True when the device can check a fingerprint: a sensor and at least one enrolled finger. */
    @SuppressWarnings("deprecation")
    public static boolean isFingerprintMode() {
        Application app = s_app;
        if (app == null) {
            return false;
        }
        try {
            FingerprintManager fm = app.getSystemService(FingerprintManager.class);
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean hasExtendedInfo() {
        return s_extendedInfo;
    }

    public static boolean hasExtendedFingerprintInfo() {
        return s_extendedFingerprintInfo;
    }

    public FragmentManager fragmentManager() {
        return m_fragmentManager;
    }

    public AuthCallback callback() {
        return m_callback;
    }

    public abstract String title();

    public abstract void showPinDialog();

    public abstract void showFingerprintDialog();
}
