/*
 * Holds one price history as received for a request key, with whether that request is a snapshot
 * or live; all three values are set once in the constructor and only read afterwards.
 */
package history;

import chartdata.TimeSeriesKey;
import timeseries.TickSeries;

/** A price history as the server sent it for a request key, and whether it will be updated. */
public class TimeSeries {
    private final TimeSeriesKey m_key;
    private final TickSeries m_ticks;
    private final TimeSeriesManager.RequestStatus m_requestStatus;

    public TimeSeries(TimeSeriesKey key, TickSeries ticks, TimeSeriesManager.RequestStatus requestStatus) {
        m_key = key;
        m_ticks = ticks;
        m_requestStatus = requestStatus;
    }

    public TimeSeriesKey getKey() {
        return m_key;
    }

    public TickSeries tickSeries() {
        return m_ticks;
    }

    /**
     * A null tick series counts as zero bars, so size() and describe() work without data.
     */
    public int size() {
        return m_ticks == null ? 0 : m_ticks.size();
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return m_requestStatus;
    }

    /**
     * A null key shows as "?", followed by " bars=" with the bar count and the status name.
     */
    public String describe() {
        return (m_key == null ? "?" : m_key.toShortString()) + " bars=" + size() + " " + m_requestStatus;
    }
}
