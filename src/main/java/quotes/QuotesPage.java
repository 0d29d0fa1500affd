package quotes;

import java.util.List;

import conid.ConidKey;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.persistent.PersistentWatchlist;
import utils.ConidList;

/**
 * One page of the quotes screen (a watchlist): its id and title and its contracts in display
 * order. Predefined and scanner pages are read-only; a page holds at most {@link #MAX_QUOTES}
 * contracts.
 */
public class QuotesPage {
    public static final int MAX_QUOTES = 100;

    private final String m_id;
    private String m_title;
    private final boolean m_predefined;
    private final boolean m_readOnly;
    private boolean m_hidden;
    private QuotePageType m_pageType = QuotePageType.WATCHLIST;
    private PersistentWatchlist m_stored;
    private final ConidList m_conids = new ConidList();

    public QuotesPage(String id, String title) {
        this(id, title, false, false);
    }

    public QuotesPage(String id, String title, boolean predefined, boolean readOnly) {
        m_id = id;
        m_title = title;
        m_predefined = predefined;
        m_readOnly = readOnly;
    }

    /** A user page holding the same contracts as another, under a new id and title. */
    public static QuotesPage copyOf(QuotesPage source, String id, String title) {
        QuotesPage copy = new QuotesPage(id, title);
        copy.m_conids.addAll(source.m_conids);
        return copy;
    }

    /**
     * The page of a stored watchlist: named by it, predefined as stored; a scanner page is
     * read-only.
     */
    public static QuotesPage fromWatchlist(PersistentWatchlist watchlist) {
        QuotesPage page = new QuotesPage(watchlist.getName(), watchlist.getName(), watchlist.isPredefined(),
                watchlist.getPageType() == QuotePageType.SCANNER);
        page.m_pageType = watchlist.getPageType();
        page.m_stored = watchlist;
        page.m_conids.addAll(watchlist.quotes());
        return page;
    }

    /**
     * The page as stored: its title, kind and contracts. A page read from storage keeps its
     * stored flags (predefined, saved) and is marked modified when its title or contracts changed since it was
     * last stored.
     */
    public PersistentWatchlist toWatchlist() {
        if (m_stored == null || !getPage().equals(m_stored.getName())) {
            PersistentWatchlist created = new PersistentWatchlist(getPage(), m_pageType, m_conids);
            created.setModified();
            storedAs(created);
            return created;
        }
        PersistentWatchlist copy = new PersistentWatchlist(m_stored);
        if (!copy.quotes().equals(m_conids)) {
            copy.quotes().clear();
            copy.quotes().addAll(m_conids);
            copy.setModified();
            storedAs(copy);
        }
        return copy;
    }

    /** The page is stored as that now: later changes are compared with it. */
    private void storedAs(PersistentWatchlist saved) {
        m_stored = new PersistentWatchlist(saved);
        m_stored.clearModified();
    }

    public String id() {
        return m_id;
    }

    public String title() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    /** The title, else the id. */
    public String getPage() {
        return m_title != null && !m_title.isEmpty() ? m_title : m_id;
    }

    public boolean isPredefined() {
        return m_predefined;
    }

    public boolean isEditable() {
        return !m_predefined && !m_readOnly;
    }

    public boolean allowsAddingRows() {
        return isEditable();
    }

    public boolean isHidden() {
        return m_hidden;
    }

    public void setHidden(boolean hidden) {
        m_hidden = hidden;
    }

    public ConidList getConids() {
        return m_conids;
    }

    public List<ConidKey> rows() {
        return m_conids;
    }

    public List<ConidKey> contracts() {
        return m_conids;
    }

    public boolean isFull() {
        return m_conids.size() >= MAX_QUOTES;
    }

    public void clear() {
        m_conids.clear();
    }

    /** Appends a row; unlike ChainRequest.addRow no limit applies (an option chain's strikes). */
    public boolean add(ConidKey key) {
        return m_conids.add(key);
    }

    /** The ids of the page's rows for the page editor: each row's quote item id, else its conidEx. */
    public String[] content() {
        String[] ids = new String[m_conids.size()];
        for (int i = 0; i < ids.length; i++) {
            ConidKey key = m_conids.get(i);
            ids[i] = key.getQuoteItemId() != null ? key.getQuoteItemId() : key.conidEx();
        }
        return ids;
    }

    @Override
    public String toString() {
        return "QuotesPage[" + getPage() + " rows=" + m_conids.size() + (isEditable() ? "" : " read-only") + "]";
    }
}
