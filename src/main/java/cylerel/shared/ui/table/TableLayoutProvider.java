package cylerel.shared.ui.table;

/**
 * The order list's table layout: the user's saved choice of columns (TableLayouts, id "orders"), else the live
 * orders' standard columns.
 */
public final class TableLayoutProvider {
    public static final String LAYOUT_ID = "orders";

    private TableLayoutProvider() {
    }

    /** The saved order columns, else the live orders' own: contract, side, type, fill price, last price. */
    public static TableLayout defaultLayout() {
        TableLayout saved = TableLayouts.getInstance().get(LAYOUT_ID);
        if (saved == null) {
            // kept, so the list and the column chooser share it
            TableLayouts.getInstance().put(saved = new TableLayout(LAYOUT_ID, TableLayout.LayoutType.ORDERS, TableLayout.columnsOf(
                    new app.valredex.ContractDetailsColumn(), new app.valredex.ActionColumn(), new app.valredex.OrderTypeColumn(),
                    new app.valredex.FillPriceColumn(), new app.valredex.LastPriceColumn())));
        }
        return saved;
    }
}
