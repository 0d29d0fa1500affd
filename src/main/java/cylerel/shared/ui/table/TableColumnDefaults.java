package cylerel.shared.ui.table;

import app.trades.impact.ImpactOrderRow;

import control.ControlFlags;

import cylerel.activity.trades.ActionColumn;
import cylerel.activity.trades.AvgPriceColumn;
import cylerel.activity.trades.QuantityColumn;
import cylerel.activity.trades.SymbolColumn;
import cylerel.activity.trades.TimeColumn;
import cylerel.app.R;

import java.util.List;

/**
 * The trades table layout: the user's saved choice (TableLayouts, id "trades"), else the trade columns (instrument,
 * action, quantity, average price, time); the impact product shows each trade in one impact row instead.
 */
public final class TableColumnDefaults {
    public static final String LAYOUT_ID = "trades";

    private TableColumnDefaults() {
    }

    public static TableLayout createDefault() {
        if (ControlFlags.isImpact()) {
            return new TableLayout(TableLayout.columnsOf(new ImpactOrderRow()));
        }
        TableLayout saved = TableLayouts.getInstance().get(LAYOUT_ID);
        if (saved != null) {
            return saved;
        }
        List<TableColumn> columns = TableLayout.columnsOf(new SymbolColumn(), new ActionColumn(), new QuantityColumn(),
                new AvgPriceColumn(), new TimeColumn());
        for (TableColumn c : columns) {
            // a trade column without a cell of its own shows its text (COLUMN_0) in the plain trade cell
            if (!c.isGrouped()) {
                c.setCellLayout(R.layout.trade_text_cell);
            }
        }
        return new TableLayout(LAYOUT_ID, TableLayout.LayoutType.TRADES, columns);
    }
}
