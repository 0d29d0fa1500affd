package cylerel.activity.quotes;

import java.util.ArrayList;
import java.util.List;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import quotes.ChainRequest;
import quotes.QuotesPage;
import quotes.QuotesRow;

/**
 * What a quotes screen keeps across its fragment's lifetime: the pages it shows (its page
 * tracker, made on first use) and the state of adding and reloading rows.
 */
public abstract class QuotesData extends StatefulSubscriptionActivity {
    private final String m_conid;
    private ChainRequest m_pageTracker;
    private volatile boolean m_addedQuoteScrolled;
    private volatile boolean m_reloadPending;
    private volatile boolean m_refreshRequired;
    // the rows of a screen without a page swiper (its table shows them), the add row included
    private final List<QuotesRow> m_rows = new ArrayList<>();

    public QuotesData(SubscriptionKey key, String conid) {
        super(key);
        m_conid = conid;
    }

    /** The pages this screen shows; an option chain makes its own kind of tracker. */
    public ChainRequest createChainRequest(String conid) {
        return new ChainRequest(conid);
    }

    public synchronized ChainRequest pageTracker() {
        if (m_pageTracker == null) {
            m_pageTracker = createChainRequest(m_conid);
            if (m_pageTracker.shouldLoad()) {
                m_pageTracker.load();
            }
        }
        return m_pageTracker;
    }

    /** The rows the screen shows when it has no page swiper (the list itself, for in-place edits). */
    public List<QuotesRow> rows() {
        return m_rows;
    }

    /** Adds the contract row before the add row and to the current page, then streams the rows. */
    public void addRow(QuotesRow row) {
        int at = m_rows.size();
        if (at > 0 && m_rows.get(at - 1).isAddRow()) {
            at--;
        }
        m_rows.add(at, row);
        QuotesPage page = pageTracker().currentPage();
        if (page != null && row.conidKey() != null) {
            ChainRequest.addToPage(page, row.conidKey());
        }
        subscribeRows();
    }

    /** Removes the rows from the screen and their contracts from the current page. */
    public void removeRows(List<QuotesRow> rows) {
        m_rows.removeAll(rows);
        QuotesPage page = pageTracker().currentPage();
        if (page != null) {
            for (QuotesRow row : rows) {
                page.rows().remove(row.conidKey());
            }
        }
    }

    /** Streams the market data of the shown rows (those not yet streamed). */
    public abstract void subscribeRows();

    public String conid() {
        return m_conid;
    }

    /** True once the list was scrolled to a just-added contract. */
    public boolean isAddedQuoteScrolled() {
        return m_addedQuoteScrolled;
    }

    public void setAddedQuoteScrolled(boolean scrolled) {
        m_addedQuoteScrolled = scrolled;
    }

    public boolean isReloadPending() {
        return m_reloadPending;
    }

    public void setReloadPending(boolean pending) {
        m_reloadPending = pending;
    }

    public boolean isRefreshRequired() {
        return m_refreshRequired;
    }

    public void setRefreshRequired(boolean required) {
        m_refreshRequired = required;
    }
}
