package cylerel.activity.tradelaunchpad;

import cylerel.shared.valredex.ValreDexPageType;

/**
 * A counter column of the trade page: the page type the counter stands for (and opens on a click, see
 * TradePageCounterListener). Two counter columns are the same item, and equal, when they show the same page.
 */
public final class CounterColumn implements TradePageCounterColumn {
    private final ValreDexPageType m_content;

    public CounterColumn(final ValreDexPageType content) {
        m_content = content;
    }

    public ValreDexPageType content() {
        return m_content;
    }

    /**
     * Reports the TradePageCounter type id (0).
     */
    @Override
    public int getColumnId() {
        return TradePageCounterColumn.Type.TradePageCounter.getId();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) { return true; }
        if (!(other instanceof CounterColumn)) { return false; }
        return m_content == ((CounterColumn) other).m_content;
    }

    @Override
    public int hashCode() {
        return m_content == null ? 0 : m_content.hashCode();
    }

    @Override
    public String toString() {
        return "Counter(content=" + m_content + ")";
    }
}
