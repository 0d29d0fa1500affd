package util;

import threading.ThreadRunner;

/** The app's thread runner for utility code, installed at start (TwsPlatformBridge). */
public final class UtilServices {

    private static volatile ThreadRunner s_runner;

    private UtilServices() {
    }

    public static void setServices(ThreadRunner runner) {
        s_runner = runner;
    }

    /** Runs when the app is ready (through the installed runner); at once when none is installed. */
    public static void runWhenReady(Runnable r) {
        ThreadRunner runner = s_runner;
        if (runner != null) {
            runner.runWhenReady(r);
        } else {
            r.run();
        }
    }
}
