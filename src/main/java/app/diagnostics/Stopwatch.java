package app.diagnostics;

import android.os.SystemClock;

/** Measures the time from start() to stop() (or to now while running). */
public class Stopwatch {

    private long m_start = -1;
    private long m_stop = -1;

    public void start() {
        m_start = SystemClock.elapsedRealtime();
        m_stop = -1;
    }

    public void stop() {
        m_stop = SystemClock.elapsedRealtime();
    }

    /** e.g. "125 ms"; "not started" before start(). */
    public String elapsed() {
        if (m_start < 0) {
            return "not started";
        }
        long end = m_stop >= 0 ? m_stop : SystemClock.elapsedRealtime();
        return (end - m_start) + " ms";
    }
}
