package options;

import control.Record;

/**
 * What the option chain screen opens on: the underlying contract (conid, symbol, exchange), the
 * expiry to show first, and whether the chain's settings open with it.
 */
public class OptionChainParams {

    public static final Factory factory = new Factory();

    /** Builds the parameters from an underlying contract's record. */
    public static class Factory {
        public OptionChainParams fromRecord(Record record) {
            return new OptionChainParams(Integer.toString(record.conid()), record.symbol(), record.exchange(),
                    record.expiry(), false);
        }
    }

    private final String m_conid;
    private final String m_symbol;
    private final String m_exchange;
    private final String m_expiry;
    private final boolean m_openSettings;

    public OptionChainParams(String conid, String symbol, String exchange, String expiry, boolean openSettings) {
        m_conid = conid;
        m_symbol = symbol;
        m_exchange = exchange;
        m_expiry = expiry;
        m_openSettings = openSettings;
    }

    public String conid() {
        return m_conid;
    }

    public String symbol() {
        return m_symbol;
    }

    public String exchange() {
        return m_exchange;
    }

    public String expiry() {
        return m_expiry;
    }

    public boolean openSettings() {
        return m_openSettings;
    }
}
