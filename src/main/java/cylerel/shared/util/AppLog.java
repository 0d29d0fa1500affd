package cylerel.shared.util;

import cylerel.shared.app.BaseTwsPlatform;

import api.ApiHolder;

import utils.LogManager;
import utils.LogUtils;

/*
 * LogUtils wrapper to log into the logfile if possible, or in android
 * logcat if the platform isn't up
 **/

public abstract class AppLog {

    /**
     * Log an error, in LogUtils if the platform is up, in logcat otherwise
     */
    public static void logError(String str, Throwable cause) {
        // Logcat is used only when both the platform instance and the log manager are null. If
        // either exists, output goes through LogUtils.
        if (BaseTwsPlatform.instance() == null && LogManager.getInstance() == null) {
            if (cause != null)
                android.util.Log.e("aTws", str, cause);
            else
                android.util.Log.e("aTws", str);
        } else {
            if (cause != null)
                LogUtils.logErrorWithCause(str, cause);
            else
                LogUtils.logError(str);
        }
    }

    /**
     * Log an info, in LogUtils if the platform is up, in logcat otherwise
     *
     * @param str
     * @see #logInfoConditional(String, boolean)
     */
    public static void logInfo(String str) {
        // Not forced, so the message is dropped when logging is disabled.
        logInfoConditional(str, false);
    }

    /**
     * Log an info, in LogUtils if the platform is up, in logcat otherwise
     *
     * @param str
     * @param forced perform the logging even if logging is not activated
     * @see LogUtils#logWithFlag(String, boolean)
     */
    public static void logInfoConditional(String str, boolean forced) {
        // fall back to logcat while the platform and the log manager are not set up
        if (BaseTwsPlatform.instance() != null || LogManager.getInstance() != null) {
            // Without forced and with logging disabled, nothing is logged. The logcat fallback
            // below ignores both checks.
            if (ApiHolder.isLoggingEnabled() || forced)
                LogUtils.logWithFlag(str, true);
        } else
            android.util.Log.i("aTws", str);
    }

}
