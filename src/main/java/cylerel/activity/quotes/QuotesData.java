package cylerel.activity.quotes;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import quotes.ChainRequest;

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
