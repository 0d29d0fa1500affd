package cylerel.shared.recurringinvestment;

/**
 * One recurring investment of the user: the contract it buys (conid), the exchange it buys on and
 * its schedule.
 */
public class RecurringInvestment {
    private final int m_conid;
    private final String m_exchange;
    private final RecurringInvestmentPlan m_plan;

    public RecurringInvestment(int conid, String exchange, RecurringInvestmentPlan plan) {
        m_conid = conid;
        m_exchange = exchange;
        m_plan = plan != null ? plan : new RecurringInvestmentPlan(null);
    }

    public int getConid() {
        return m_conid;
    }

    public String getExchange() {
        return m_exchange;
    }

    public RecurringInvestmentPlan getPlan() {
        return m_plan;
    }

    @Override
    public String toString() {
        return "RecurringInvestment[" + m_conid + "@" + m_exchange + "]";
    }
}
