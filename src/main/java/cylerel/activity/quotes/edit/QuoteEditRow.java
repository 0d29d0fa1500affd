package cylerel.activity.quotes.edit;

import app.table.KeyedTableRow;
import conid.ConidKey;
import model.BaseRecordModel;

/**
 * A row of a watchlist page editor: one contract of the page (its key is the contract's
 * conid@exchange), or a blank row (a page's empty slot, no contract). Expanded = checked.
 */
public class QuoteEditRow extends BaseRecordModel implements KeyedTableRow {
    private boolean m_expanded;

    public QuoteEditRow(ConidKey key, boolean expanded) {
        super(key);
        m_expanded = expanded;
    }

    /** No contract in this row. */
    public boolean isBlank() {
        return source == null || !source.isDefined();
    }

    @Override
    public String getKey() {
        return isBlank() ? "" : source.conidEx();
    }

    @Override
    public boolean isExpanded() {
        return m_expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        m_expanded = expanded;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
