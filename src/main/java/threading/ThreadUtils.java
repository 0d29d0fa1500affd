/*
 * Tells whether the caller is on the Android main thread by comparing its Looper with the main
 * one; all three methods answer alike.
 */
package threading;

import android.os.Looper;

/**
 * Which thread the caller runs on.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isMainThread() {
        return isUiThread();
    }

    public static boolean isOnUiThread() {
        return isUiThread();
    }
}
