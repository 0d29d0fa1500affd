package mktdata;

/**
 * A market whose data availability the user is asked about: the exchange (or alternate symbol
 * market) and the contract's symbol.
 */
public class DataAvailabilityInfo {
    private final String m_exchange;
    private final String m_symbol;

    public DataAvailabilityInfo(String exchange, String symbol) {
        m_exchange = exchange;
        m_symbol = symbol;
    }

    public String exchange() {
        return m_exchange;
    }

    public String symbol() {
        return m_symbol;
    }

    @Override
    public String toString() {
        return m_symbol + "@" + m_exchange;
    }
}
