package cylerel.shared.ui.table;

/**
 * The live orders table layout: the order list's (TableLayoutProvider), which its column chooser edits.
 */
public final class TableLayoutRegistry {
    private TableLayoutRegistry() {
    }

    public static TableLayout liveOrdersLayout() {
        return TableLayoutProvider.defaultLayout();
    }
}
