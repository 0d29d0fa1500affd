package cylerel.shared.recurringinvestment;

/** One recurring investment of the user: the contract it buys (conid) and the exchange it buys on. */
public class RecurringInvestment {
    private final int m_conid;
    private final String m_exchange;

    public RecurringInvestment(int conid, String exchange) {
        m_conid = conid;
        m_exchange = exchange;
    }

    public int getConid() {
        return m_conid;
    }

    public String getExchange() {
        return m_exchange;
    }

    @Override
    public String toString() {
        return "RecurringInvestment[" + m_conid + "@" + m_exchange + "]";
    }
}
