package pb;

/**
 * Counts how the EU cost report saves of one order ticket went (started, succeeded, failed, timed
 * out), reported with the order. getCount is the number of saves that did not succeed.
 */
public class CostReportStats {
    private int m_started;
    private int m_succeeded;
    private int m_failed;
    private int m_timedOut;

    /** A preview with a cost report arrived: a save will be attempted. */
    public synchronized void markStarted() {
        m_started++;
    }

    public synchronized void recordSuccess() {
        m_succeeded++;
    }

    public synchronized void recordFailure() {
        m_failed++;
    }

    public synchronized void recordTimeout() {
        m_timedOut++;
    }

    /** Saves that failed or timed out. */
    public synchronized int getCount() {
        return m_failed + m_timedOut;
    }

    @Override
    public synchronized String toString() {
        return "CostReportStats[started=" + m_started + ", succeeded=" + m_succeeded + ", failed=" + m_failed + ", timedOut=" + m_timedOut + "]";
    }
}
