package timeseries;

/**
 * One bar of a price history: its start time (ms since epoch), open, high, low and close as whole
 * numbers in units of the series' factor (price = value / factor), and its volume. A value the
 * server did not send is {@link #NONE}.
 */
public class PriceBar {
    public static final long NONE = Long.MAX_VALUE;

    private final long m_time;
    private final long m_open;
    private final long m_high;
    private final long m_low;
    private final long m_close;
    private final long m_volume;

    public PriceBar(long time, long open, long high, long low, long close, long volume) {
        m_time = time;
        m_open = open;
        m_high = high;
        m_low = low;
        m_close = close;
        m_volume = volume;
    }

    public long time() {
        return m_time;
    }

    public long open() {
        return m_open;
    }

    public long high() {
        return m_high;
    }

    public long low() {
        return m_low;
    }

    public long close() {
        return m_close;
    }

    public long volume() {
        return m_volume;
    }

    /** True for a full bar; a tick of a line chart carries only its close. */
    public boolean hasBarData() {
        return m_open != NONE && m_high != NONE && m_low != NONE;
    }

    @Override
    public String toString() {
        return "PriceBar[t=" + m_time + " o=" + str(m_open) + " h=" + str(m_high) + " l=" + str(m_low) + " c=" + str(m_close)
                + " v=" + str(m_volume) + "]";
    }

    private static String str(long v) {
        return v == NONE ? "-" : Long.toString(v);
    }
}
