package orderlist;

import control.Record;

import cylerel.shared.recurringinvestment.RecurringInvestment;

/**
 * A row of a contract's orders that stands for one of its recurring investments (no order of its
 * own); tapping it opens the investment.
 */
public class RecurringInvestmentRow extends LiveOrderRow {
    private final RecurringInvestment m_investment;
    private final Record m_record;

    public RecurringInvestmentRow(RecurringInvestment investment, Record record) {
        m_investment = investment;
        m_record = record;
    }

    public RecurringInvestment getRecurringInvestment() {
        return m_investment;
    }

    public cylerel.shared.recurringinvestment.RecurringInvestmentPlan getPlan() {
        return m_investment.getPlan();
    }

    /** The record of the investment's contract. */
    public Record getRecord() {
        return m_record;
    }
}
