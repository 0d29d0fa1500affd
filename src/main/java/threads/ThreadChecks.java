package threads;

import android.os.Looper;

/**
 * Thread identity checks. Login work runs on the UI thread, which is the login thread.
 */
public final class ThreadChecks {
    private ThreadChecks() {
    }

    public static boolean isLoginThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
