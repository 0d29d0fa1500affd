package cylerel.shared.ui.table;

/**
 * The market data layouts of the contract details screen per contract kind (web app columns
 * key): the contract's own and its underlying's, as the user chose them in the column chooser.
 */
public final class TableColumns {

    private TableColumns() {
    }

    /**
     * The contract's layout; without a saved choice, one with no columns yet.
     */
    public static TableLayout contractLayout(String webAppColumnsKey) {
        return TableLayouts.layoutOrEmpty("contract." + webAppColumnsKey, TableLayout.LayoutType.OTHER);
    }

    /**
     * The underlying's layout, or null when none was chosen.
     */
    public static TableLayout underlyingLayout(String webAppColumnsKey) {
        return TableLayouts.getInstance().get("underlying." + webAppColumnsKey);
    }
}
