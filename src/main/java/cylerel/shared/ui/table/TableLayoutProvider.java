package cylerel.shared.ui.table;

/**
 * The order list's table layout. Its columns are the user's saved choice (TableLayouts, id "orders"); none until chosen.
 */
public final class TableLayoutProvider {
    public static final String LAYOUT_ID = "orders";

    private TableLayoutProvider() {
    }

    public static TableLayout defaultLayout() {
        return TableLayouts.layoutOrEmpty(LAYOUT_ID, TableLayout.LayoutType.ORDERS);
    }
}
