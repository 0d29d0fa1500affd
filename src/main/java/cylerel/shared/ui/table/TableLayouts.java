package cylerel.shared.ui.table;

import android.view.Gravity;

import control.ContractInfo;
import cylerel.activity.portfolio.ContractDetailsColumn;
import cylerel.app.R;
import fields.FieldIds;
import strings.ResourceStrings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved table layouts: for each layout id, its type and the keys of its columns in order.
 * The storages keep them as one string (serialize / load); a layout is rebuilt from the columns
 * registered under those keys (TableColumn.register).
 * Format: entries separated by ';', each "layoutId|typeCode|key1,key2,...".
 */
public class TableLayouts {

    private static final TableLayouts s_instance = new TableLayouts();

    private final Map<String, Saved> m_saved = new LinkedHashMap<>();
    // the layout each table shows, by id: a new choice of columns is set on it
    private final Map<String, TableLayout> m_shown = new LinkedHashMap<>();

    private static final class Saved {
        final TableLayout.LayoutType type;
        final List<String> keys;

        Saved(TableLayout.LayoutType type, List<String> keys) {
            this.type = type;
            this.keys = keys;
        }
    }

    public static TableLayouts getInstance() {
        return s_instance;
    }

    public static void reset() {
        synchronized (s_instance) {
            s_instance.m_saved.clear();
            s_instance.m_shown.clear();
        }
    }

    /**
     * Reads layouts written by serialize; malformed entries are skipped.
     */
    public static void load(String serialized) {
        if (serialized == null) {
            return;
        }
        synchronized (s_instance) {
            for (String entry : serialized.split(";")) {
                String[] parts = entry.split("\\|", -1);
                if (parts.length != 3 || parts[0].isEmpty()) {
                    continue;
                }
                List<String> keys = new ArrayList<>();
                for (String key : parts[2].split(",")) {
                    if (!key.isEmpty()) {
                        keys.add(key);
                    }
                }
                s_instance.m_saved.put(parts[0], new Saved(TableLayout.LayoutType.fromCode(parts[1]), keys));
            }
        }
    }

    public synchronized String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Saved> e : m_saved.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('|').append(e.getValue().type.getCode()).append('|')
              .append(String.join(",", e.getValue().keys));
        }
        return sb.toString();
    }

    public synchronized void put(TableLayout layout) {
        List<String> keys = new ArrayList<>();
        for (TableColumn c : layout.getColumns()) {
            keys.add(c.getColumnId());
            // get(layoutId) rebuilds a saved layout from the registered columns
            TableColumn.register(c);
        }
        m_saved.put(layout.getLayoutId(), new Saved(layout.getLayoutType(), keys));
        TableLayout shown = m_shown.putIfAbsent(layout.getLayoutId(), layout);
        if (shown != null && shown != layout) {
            // a new version: the tables showing it lay their rows out again
            shown.setColumns(layout.getColumns());
        }
    }

    /**
     * The saved layout of that id rebuilt from registered columns, or null when none is saved or
     * none of its columns is registered.
     */
    public synchronized TableLayout get(String layoutId) {
        TableLayout shown = m_shown.get(layoutId);
        if (shown != null) {
            return shown.getColumns().isEmpty() ? null : shown;
        }
        Saved saved = m_saved.get(layoutId);
        if (saved == null) {
            return null;
        }
        List<TableColumn> columns = new ArrayList<>();
        for (String key : saved.keys) {
            TableColumn c = TableColumn.registered(key);
            if (c != null) {
                columns.add(c);
            }
        }
        if (columns.isEmpty()) {
            return null;
        }
        TableLayout layout = new TableLayout(layoutId, saved.type, columns);
        m_shown.put(layoutId, layout);
        return layout;
    }

    /**
     * The saved layout of that id, else a layout of that id and type with no columns yet (the
     * column chooser fills it).
     */
    public static TableLayout layoutOrEmpty(String layoutId, TableLayout.LayoutType type) {
        synchronized (s_instance) {
            TableLayout saved = s_instance.get(layoutId);
            if (saved != null) {
                return saved;
            }
            // kept, so the table and the column chooser share it
            TableLayout shown = s_instance.m_shown.get(layoutId);
            if (shown == null) {
                shown = new TableLayout(layoutId, type, new ArrayList<>());
                s_instance.m_shown.put(layoutId, shown);
            }
            return shown;
        }
    }

    public static final String PORTFOLIO_LAYOUT_ID = "portfolio";
    public static final String PORTFOLIO_CASH_LAYOUT_ID = "portfolio.cash";

    /**
     * The portfolio positions layout: the saved one, else the standard columns.
     */
    public static TableLayout defaultLayout() {
        return layoutFor(true);
    }

    /**
     * The portfolio layout for position rows (true) or cash rows (false): the saved one, else the
     * instrument, then the position and last price (position rows), then the unrealized P&L (kept
     * as the saved one).
     */
    public static TableLayout layoutFor(boolean positions) {
        String id = positions ? PORTFOLIO_LAYOUT_ID : PORTFOLIO_CASH_LAYOUT_ID;
        TableLayout saved = s_instance.get(id);
        if (saved != null) {
            return saved;
        }
        List<TableColumn> columns = new ArrayList<>();
        // The instrument (the portfolio's INSTRUMENT column: its header sorts the portfolio by
        // instrument, PortfolioTableAdapter.onSort).
        columns.add(new ContractDetailsColumn("INSTRUMENT", Integer.MAX_VALUE, 0, 0) {
            @Override
            public boolean supportsSorting() {
                return true;
            }
        });
        if (positions) {
            columns.add(PositionColumn.createPositionColumn());
            columns.add(LastPriceColumn.create());
        }
        columns.add(new UnrealizedPnlColumn());
        // kept, so the table and the column chooser share it
        s_instance.put(saved = new TableLayout(id, TableLayout.LayoutType.PORTFOLIO, columns));
        return saved;
    }

    /**
     * The columns of a quotes table whose layout type has none saved: the contract's symbol (the
     * fixed column), its last price and its change, each in the row view's cell of that id.
     */
    public static List<TableColumn> quoteColumns() {
        List<TableColumn> columns = new ArrayList<>();
        columns.add(new BaseTableColumn("q.sym", Integer.MAX_VALUE, Gravity.START, R.id.SYMBOL, ResourceStrings.get(R.string.SYMBOL)) {
            @Override
            public Integer[] getColumnIds() {
                return new Integer[] {FieldIds.SYMBOL};
            }

            @Override
            public String getRawText(ContractInfo contractInfo) {
                return contractInfo.symbol();
            }
        });
        columns.add(LastPriceColumn.create());
        columns.add(new BaseTableColumn("q.chg", MarketDataColumn.DEFAULT_MIN_WIDTH, Gravity.END, R.id.change, ResourceStrings.get(R.string.v_quote_change)) {
            @Override
            public Integer[] getColumnIds() {
                return new Integer[] {FieldIds.CHANGE};
            }
        });
        return columns;
    }
}
