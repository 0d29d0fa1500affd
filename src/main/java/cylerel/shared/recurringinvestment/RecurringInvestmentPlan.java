package cylerel.shared.recurringinvestment;

import java.util.Date;

/** The schedule of a recurring investment: the date of its next purchase (null when none is planned). */
public class RecurringInvestmentPlan {
    private final Date m_nextDate;

    public RecurringInvestmentPlan(Date nextDate) {
        m_nextDate = nextDate;
    }

    public boolean hasNextDate() {
        return m_nextDate != null;
    }

    public Date getNextDate() {
        return m_nextDate;
    }
}
