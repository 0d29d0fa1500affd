package preload;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads ahead what the first screens after the start will need (full version only): start() runs
 * the registered preload steps, prefetch() the registered prefetches (data fetched before it is
 * asked for). Each list runs once per start; failures are logged.
 */
public final class Preloader {
    private static final List<Runnable> s_preloads = new ArrayList<>();
    private static final List<Runnable> s_prefetches = new ArrayList<>();

    private Preloader() {
    }

    public static void start() {
        runAll(s_preloads, "Preload");
    }

    public static void prefetch() {
        runAll(s_prefetches, "Prefetch");
    }

    private static void runAll(List<Runnable> list, String what) {
        List<Runnable> steps;
        synchronized (Preloader.class) {
            steps = new ArrayList<>(list);
            list.clear();
        }
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (RuntimeException e) {
                Log.e("aTws", what + " step failed", e);
            }
        }
    }
}
