package cylerel.shared.ui.table;

/**
 * The live orders table layout. Its columns are the user's saved choice (TableLayouts, id "liveorders"); none until chosen.
 */
public final class TableLayoutRegistry {
    public static final String LAYOUT_ID = "liveorders";

    private TableLayoutRegistry() {
    }

    public static TableLayout liveOrdersLayout() {
        return TableLayouts.layoutOrEmpty(LAYOUT_ID, TableLayout.LayoutType.ORDERS);
    }
}
