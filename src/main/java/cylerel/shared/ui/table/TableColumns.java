package cylerel.shared.ui.table;

import java.util.List;

/**
 * The market data layouts of the contract details screen per contract kind (web app columns
 * key): the contract's own and its underlying's, as the user chose them in the column chooser.
 */
public final class TableColumns {

    private TableColumns() {
    }

    /**
     * The contract's layout; without a saved choice, the kind's default (kept as the saved one, so
     * the panel and the column chooser share it): for options their bid and ask, then the last
     * price and change; for other kinds the last price and change, bid, ask, open and high.
     */
    public static TableLayout contractLayout(String webAppColumnsKey) {
        String id = "contract." + webAppColumnsKey;
        TableLayout saved = TableLayouts.getInstance().get(id);
        if (saved == null) {
            List<TableColumn> columns = TableLayouts.quoteColumns();
            columns.remove(0);
            boolean option = "OPT".equals(webAppColumnsKey) || "FOP".equals(webAppColumnsKey);
            columns.addAll(option ? 0 : columns.size(), TableLayout.columnsOf(BidColumn.createBidColumn(), AskColumn.createAskColumn()));
            if (!option) {
                columns.addAll(TableLayout.columnsOf(OpenColumn.createOpenColumn(), HighColumn.createHighColumn()));
            }
            TableLayouts.getInstance().put(saved = new TableLayout(id, TableLayout.LayoutType.OTHER, columns));
        }
        return saved;
    }

    /**
     * The column of that key: the one a layout registered, else the app's market data column of that key (bid, ask,
     * open, high); null when the app has none.
     */
    public static TableColumn byKey(String key) {
        TableColumn registered = TableColumn.registered(key);
        if (registered != null) {
            return registered;
        }
        for (TableColumn c : TableLayout.columnsOf(BidColumn.createBidColumn(), AskColumn.createAskColumn(),
                OpenColumn.createOpenColumn(), HighColumn.createHighColumn())) {
            if (c.getColumnId().equals(key)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The underlying's layout, or null when none was chosen.
     */
    public static TableLayout underlyingLayout(String webAppColumnsKey) {
        return TableLayouts.getInstance().get("underlying." + webAppColumnsKey);
    }
}
