package util;

import android.os.SystemClock;

/** Adds up the time spent between start() and stop() calls, and counts them. */
public class PerfTimer {

    private long m_startedAt = -1;
    private long m_totalNanos;
    private int m_count;

    public void start() {
        m_startedAt = SystemClock.elapsedRealtimeNanos();
    }

    /** Ends the current measurement (ignored when not started). */
    public void stop() {
        if (m_startedAt >= 0) {
            m_totalNanos += SystemClock.elapsedRealtimeNanos() - m_startedAt;
            m_count++;
            m_startedAt = -1;
        }
    }

    public long totalMillis() {
        return m_totalNanos / 1_000_000L;
    }

    @Override
    public String toString() {
        return "PerfTimer[" + m_count + " x, " + totalMillis() + " ms]";
    }
}
