package app.contract;

/**
 * An entry of the contract search result list (35=CS): what the list shows for it, the symbol and
 * the description (company name) line. DerivativeContract is the entry of an underlying with the
 * sec types it can be traded as.
 */
public abstract class ContractListItem {
    private final String m_symbol;
    private final String m_description;

    protected ContractListItem(String symbol, String description) {
        m_symbol = symbol;
        m_description = description;
    }

    public String symbol() {
        return m_symbol;
    }

    public String description() {
        return m_description;
    }

    @Override
    public String toString() {
        return m_symbol;
    }
}
