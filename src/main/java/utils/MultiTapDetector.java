package utils;

import android.os.SystemClock;

/** Runs the action when the given number of taps falls within the time window. */
public class MultiTapDetector {

    private final int m_taps;
    private final Runnable m_action;
    private final long m_windowMs;
    private int m_count;
    private long m_firstTap;

    public MultiTapDetector(int taps, Runnable action, long windowMs) {
        m_taps = taps;
        m_action = action;
        m_windowMs = windowMs;
    }

    public void tap() {
        long now = SystemClock.elapsedRealtime();
        if (m_count == 0 || now - m_firstTap > m_windowMs) {
            m_count = 0;
            m_firstTap = now;
        }
        m_count++;
        if (m_count >= m_taps) {
            m_count = 0;
            m_action.run();
        }
    }

    /** Taps counted in the current window. */
    public int count() {
        return m_count;
    }
}
