/*
 * Holds, unchanged, what the option chain's logic works with, and titles the given toolbar with
 * the underlying's symbol as soon as it is built.
 */
package z7;

import control.Record;
import cylerel.shared.ui.TwsToolbar;
import s2.OptionChainProvider;

/** What the option chain's logic works with: the provider, the title bar (the underlying's symbol) and the underlying's record. */
public class OptionChainLogicConfig {
    private final OptionChainProvider m_provider;
    private final TwsToolbar m_toolbar;
    private final Record m_underlying;
    private final String m_symbol;

    /**
     * The underlying record and the symbol are passed in separately; the constructor does not
     * derive one from the other.
     */
    public OptionChainLogicConfig(OptionChainProvider provider, TwsToolbar toolbar, Record underlying, String symbol) {
        m_provider = provider;
        m_toolbar = toolbar;
        m_underlying = underlying;
        m_symbol = symbol;
        // Both must be non-null; otherwise the toolbar keeps whatever title it had.
        if (toolbar != null && symbol != null) {
            toolbar.setTitleText(symbol);
        }
    }

    public OptionChainProvider provider() {
        return m_provider;
    }

    public TwsToolbar toolbar() {
        return m_toolbar;
    }

    public Record underlying() {
        return m_underlying;
    }

    public String symbol() {
        return m_symbol;
    }
}
