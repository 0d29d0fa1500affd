package cylerel.activity.trades;

import clarificationui.ClarificationView;

import orderlist.LiveOrderRow;

/**
 * The contract clarification row of the live orders list: the clarification of a crypto product
 * type (secType), shown under the orders; the listener hears it being expanded or collapsed.
 */
public class ClarificationRow extends LiveOrderRow {
    private final String m_secType;
    private final ClarificationView.ToggleListener m_listener;

    public ClarificationRow(String secType, ClarificationView.ToggleListener listener) {
        m_secType = secType;
        m_listener = listener;
    }

    /** The token whose clarification is shown. */
    public String getSecType() {
        return m_secType;
    }

    public ClarificationView.ToggleListener getListener() {
        return m_listener;
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
