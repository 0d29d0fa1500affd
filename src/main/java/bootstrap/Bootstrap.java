package bootstrap;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The early start-up steps the platform runs while it initializes (before the connection starts).
 * Features add their step with add(); run() runs each step once, in the order added; a failing
 * step is logged and the others still run.
 */
public final class Bootstrap {
    private static final List<Runnable> s_steps = new ArrayList<>();
    private static boolean s_done;

    private Bootstrap() {
    }

    public static synchronized void add(Runnable step) {
        if (s_done) {
            step.run();
        } else {
            s_steps.add(step);
        }
    }

    public static void run() {
        List<Runnable> steps;
        synchronized (Bootstrap.class) {
            if (s_done) {
                return;
            }
            s_done = true;
            steps = new ArrayList<>(s_steps);
            s_steps.clear();
        }
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (RuntimeException e) {
                Log.e("aTws", "Bootstrap step failed", e);
            }
        }
    }
}
