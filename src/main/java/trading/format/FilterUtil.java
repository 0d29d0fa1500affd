package trading.format;

import java.util.Objects;

import app.orders.TradeFilter;

/**
 * The trades filter: either a set of days (a mask, bit i standing for the day i days back, so 127
 * is the whole week) or a contract, order or search-text filter. The day mask sets the time window
 * of the trades request; the other kinds narrow the list by their text.
 */
public class FilterUtil extends TradeFilter {
    public static final int DEFAULT_MASK = 1;
    public static final int DEFAULT_MAX_RESULTS = 1000;

    private final int m_mask;
    private final String m_conidExchange;
    private final Long m_orderId;

    private FilterUtil(String value, int mask, String conidExchange, Long orderId) {
        super(value);
        m_mask = mask;
        m_conidExchange = conidExchange;
        m_orderId = orderId;
    }

    /** Trades of the days set in the mask. */
    public static FilterUtil fromMask(int mask) {
        return new FilterUtil(null, mask, null, null);
    }

    /** Same as fromMask: the mask of the days to show. */
    public static FilterUtil createFilter(int mask) {
        return fromMask(mask);
    }

    /** Today's trades. */
    public static FilterUtil defaultFilter() {
        return fromMask(DEFAULT_MASK);
    }

    /** Trades of one contract ("conid@exchange"), over the whole week. */
    public static FilterUtil forConidExchange(String conidExchange) {
        return new FilterUtil(conidExchange, 127, conidExchange, null);
    }

    /** Rows matching the text the user searched for. */
    public static FilterUtil fromSearchText(String text) {
        return new FilterUtil(text, 127, null, null);
    }

    /** This filter narrowed to one order; zero and Long.MAX_VALUE mean no order. */
    public FilterUtil withOrderIdList(long orderId) {
        if (orderId == 0 || orderId == Long.MAX_VALUE) {
            return this;
        }
        return new FilterUtil(m_value, m_mask, m_conidExchange, orderId);
    }

    /** A filter of days only: no contract, order or search text. */
    public static boolean isDayFilter(FilterUtil filter) {
        return filter != null && filter.m_value == null && filter.m_orderId == null && filter.m_mask != 0;
    }

    public int getMask() {
        return m_mask;
    }

    public Long getOrderId() {
        return m_orderId;
    }

    public int getMaxResults() {
        return DEFAULT_MAX_RESULTS;
    }

    /** The contract filter has no security type of its own: the contract id selects it. */
    public String getSecType() {
        return null;
    }

    /** The exchange part of the contract filter ("conid@exchange"), else null. */
    public String getExchange() {
        if (m_conidExchange == null) {
            return null;
        }
        int at = m_conidExchange.indexOf('@');
        return at >= 0 && at < m_conidExchange.length() - 1 ? m_conidExchange.substring(at + 1) : null;
    }

    /** The number of days back the request covers: up to the oldest day set in the mask. */
    public long getTimeWindow() {
        return m_mask == 0 ? 1 : 32 - Integer.numberOfLeadingZeros(m_mask);
    }

    @Override
    public boolean isApplied() {
        return super.isApplied() || m_orderId != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        FilterUtil that = (FilterUtil) o;
        return m_mask == that.m_mask && Objects.equals(m_conidExchange, that.m_conidExchange)
                && Objects.equals(m_orderId, that.m_orderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), m_mask, m_conidExchange, m_orderId);
    }
}
