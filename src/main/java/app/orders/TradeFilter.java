package app.orders;

import java.util.Objects;

/**
 * A filter on the orders and trades lists: the text the lists match rows against (getValue) and
 * the text shown as the page title while the filter is applied (displayText).
 */
public class TradeFilter {
    protected final String m_value;
    protected final String m_displayText;

    public TradeFilter(String value, String displayText) {
        m_value = value;
        m_displayText = displayText;
    }

    public TradeFilter(String value) {
        this(value, value);
    }

    public String getValue() {
        return m_value;
    }

    public String displayText() {
        return m_displayText != null ? m_displayText : m_value;
    }

    /** Whether the filter narrows the list at all. */
    public boolean isApplied() {
        return m_value != null && m_value.trim().length() > 0;
    }

    public static boolean isApplied(TradeFilter filter) {
        return filter != null && filter.isApplied();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TradeFilter that = (TradeFilter) o;
        return Objects.equals(m_value, that.m_value) && Objects.equals(m_displayText, that.m_displayText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_value, m_displayText);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[value=" + m_value + "]";
    }
}
