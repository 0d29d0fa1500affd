package cylerel.shared.ui.table;

/**
 * The trades table layout. Its columns are the user's saved choice (TableLayouts, id "trades"); none until chosen.
 */
public final class TableColumnDefaults {
    public static final String LAYOUT_ID = "trades";

    private TableColumnDefaults() {
    }

    public static TableLayout createDefault() {
        return TableLayouts.layoutOrEmpty(LAYOUT_ID, TableLayout.LayoutType.TRADES);
    }
}
