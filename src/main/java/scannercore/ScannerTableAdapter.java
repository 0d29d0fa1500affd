package scannercore;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import control.ContractInfo;
import cylerel.shared.ui.table.RowColorizer;
import cylerel.shared.ui.table.RowExpander;
import cylerel.shared.ui.table.RowFilter;
import cylerel.shared.ui.table.RowHighlighter;
import cylerel.shared.ui.table.RowStateStore;
import cylerel.shared.ui.table.TableAdapter;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableLayout;
import model.BaseColumnModel;
import resources.ViewIds;

/**
 * The list (ListView) table of a scanner's results: the scan's rows (MarketScanner.getRows) in
 * the columns given (the last price, then the optional further ones). The expanded row is marked
 * by the colorizer; a row's last price flashes when it changed since shown (state store +
 * highlighter). Subclasses give the expand logic (createExpander).
 */
public abstract class ScannerTableAdapter extends TableAdapter {
    private final MarketScanner m_scanner;
    private final RowColorizer m_colorizer;
    private final RowStateStore m_stateStore;
    private final RowHighlighter m_highlighter;

    public ScannerTableAdapter(Activity activity, MarketScanner scanner, int rowLayoutRes, RowColorizer colorizer,
            TableColumn lastColumn, RowStateStore stateStore, TableColumn secondColumn, TableColumn thirdColumn,
            RowHighlighter highlighter) {
        super(activity, rowLayoutRes, new TableLayout(columns(lastColumn, secondColumn, thirdColumn)));
        m_scanner = scanner;
        m_colorizer = colorizer;
        m_stateStore = stateStore;
        m_highlighter = highlighter;
    }

    private static List<TableColumn> columns(TableColumn... given) {
        List<TableColumn> columns = new ArrayList<>();
        for (TableColumn column : given) {
            if (column != null) {
                columns.add(column);
            }
        }
        return columns;
    }

    /** The scan shown: its search (getSearchParams) and rows. */
    public MarketScanner getSearchState() {
        return m_scanner;
    }

    @Override
    public List getRows() {
        return m_scanner != null ? m_scanner.getRows() : super.getRows();
    }

    @SuppressWarnings("unchecked")
    public List<BaseColumnModel> getItems() {
        return getVisibleRows();
    }

    /** The expand logic of the rows; none by default. */
    public RowExpander createExpander() {
        return RowExpander.EMPTY;
    }

    @Override
    public RowExpander createExpandLogic() {
        return createExpander();
    }

    public RowExpander getExpander() {
        return getExpandLogic();
    }

    /** The index of the first shown row the filter accepts, -1 when none. */
    public int findIndex(RowFilter<BaseColumnModel> filter) {
        return indexOfRow(filter);
    }

    /** Expands the shown row at position (the one expanded before collapses). */
    public boolean expand(int position) {
        RowExpander expander = getExpander();
        return RowExpander.isPresent(expander) && expander.expand(position, getItems());
    }

    /** Collapses the expanded row, if any. */
    public void clearExpansion() {
        RowExpander expander = getExpander();
        if (RowExpander.isPresent(expander)) {
            expander.collapseCurrent(getItems());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        BaseColumnModel row = getItem(position);
        m_colorizer.colorize(view, row);
        View last = view.findViewById(ViewIds.last_price);
        ContractInfo record = row.record();
        if (last instanceof TextView && record != null && row.getSummary() != null) {
            String shown = ((TextView) last).getText().toString();
            m_highlighter.highlight(last, m_stateStore.swap(row.getSummary(), shown), shown);
        }
        return view;
    }
}
