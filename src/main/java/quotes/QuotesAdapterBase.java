package quotes;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import conid.ConidKey;

/**
 * The rows of a quotes table (one watchlist page) behind a RecyclerView: the data rows of the page's
 * contracts, plus the trailing add row when the page has one. The fragment walks allRows() to mark
 * which rows are on screen before subscribing their market data.
 */
public abstract class QuotesAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IQuotesAdapter {

    private final List<QuotesRow> m_rows = new ArrayList<>();
    private boolean m_subscribed;

    /** The fragment resumed: the rows on screen may be subscribed from now on. */
    public void setSubscribed() {
        m_subscribed = true;
    }

    /** The table's rows are no longer subscribed (another page is shown, or the screen left). */
    public void clearSubscribed() {
        m_subscribed = false;
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    /** Every row, the add row included, in table order (the list itself, for in-place edits). */
    public List<QuotesRow> allRows() {
        return m_rows;
    }

    /** The rows of contracts (no add row). */
    public List<QuotesRow> rows() {
        List<QuotesRow> rows = new ArrayList<>(m_rows.size());
        for (QuotesRow row : m_rows) {
            if (!row.isAddRow()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The row at that table position, null past the rows (the footer). */
    public QuotesRow rowAt(int position) {
        return position >= 0 && position < m_rows.size() ? m_rows.get(position) : null;
    }

    /** The position of the contract's row, -1 when it has none. */
    public int indexOf(ConidKey conidKey) {
        for (int i = 0; i < m_rows.size(); i++) {
            ConidKey key = m_rows.get(i).conidKey();
            if (key != null && key.equals(conidKey)) {
                return i;
            }
        }
        return -1;
    }

    /** A footer row follows the rows. */
    public boolean hasFooter() {
        return false;
    }

    @Override
    public int getItemCount() {
        return m_rows.size() + (hasFooter() ? 1 : 0);
    }
}
