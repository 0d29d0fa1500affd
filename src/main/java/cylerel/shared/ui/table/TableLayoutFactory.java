package cylerel.shared.ui.table;

/**
 * The option chain's table layout. Its columns are the user's saved choice (TableLayouts, id "optionchain"); none until chosen.
 */
public final class TableLayoutFactory {
    public static final String LAYOUT_ID = "optionchain";

    private TableLayoutFactory() {
    }

    public static TableLayout getCurrent() {
        return TableLayouts.layoutOrEmpty(LAYOUT_ID, TableLayout.LayoutType.QUOTES);
    }
}
