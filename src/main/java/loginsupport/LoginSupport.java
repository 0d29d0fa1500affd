package loginsupport;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Steps that ready the app's data for a new session, run by the second login step on every login
 * (prepare).
 */
public final class LoginSupport {
    private static final CopyOnWriteArrayList<Runnable> s_steps = new CopyOnWriteArrayList<>();

    private LoginSupport() {
    }

    public static void prepare() {
        for (Runnable step : s_steps) {
            try {
                step.run();
            } catch (RuntimeException e) {
                Log.e("aTws", "Login preparation step failed", e);
            }
        }
    }
}
