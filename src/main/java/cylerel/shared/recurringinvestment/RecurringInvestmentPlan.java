package cylerel.shared.recurringinvestment;

import java.util.Date;

/** The schedule of a recurring investment: the date of its next purchase (null when none is planned). */
public class RecurringInvestmentPlan {
    private final Date m_nextDate;
    private final String m_frequency;

    public RecurringInvestmentPlan(Date nextDate) {
        this(nextDate, null);
    }

    /** frequency: how often it buys (e.g. "WEEKLY", "MONTHLY"); null when unknown. */
    public RecurringInvestmentPlan(Date nextDate, String frequency) {
        m_nextDate = nextDate;
        m_frequency = frequency;
    }

    public String getFrequency() {
        return m_frequency;
    }

    public boolean hasNextDate() {
        return m_nextDate != null;
    }

    public Date getNextDate() {
        return m_nextDate;
    }
}
