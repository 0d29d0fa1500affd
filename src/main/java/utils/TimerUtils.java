package utils;

import java.util.Timer;
import java.util.TimerTask;

/** Runs work once after a delay on a named background timer thread. */
public class TimerUtils {

    private TimerUtils() {
    }

    /** Runs the task after delayMs on a daemon timer named name; returns the timer (cancel() stops it). */
    public static Timer runDelayed(String name, long delayMs, Runnable task) {
        final Timer timer = new Timer(name, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    timer.cancel();
                }
            }
        }, delayMs);
        return timer;
    }
}
