package utils;

import java.util.Timer;
import java.util.TimerTask;

/** Runs a task repeatedly on a named daemon thread until cancelled. */
public class RepeatingTimer {

    private final Timer m_timer;

    private RepeatingTimer(String name) {
        m_timer = new Timer(name, true);
    }

    /** First run after delayMs, then every periodMs. */
    public static RepeatingTimer start(String name, long delayMs, long periodMs, Runnable task) {
        RepeatingTimer t = new RepeatingTimer(name);
        t.m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, delayMs, periodMs);
        return t;
    }

    public void cancel() {
        m_timer.cancel();
    }
}
