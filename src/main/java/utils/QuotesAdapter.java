package utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import conid.ConidKey;
import control.Record;
import control.RecordListener;
import cylerel.shared.ui.table.FixedColumnRowLayout;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.ValueCell;
import table.TableBuilder;
import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.quotes.QuotesData;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.util.BaseUIUtil;
import expander.ExpanderData;
import model.BaseColumnModel;
import quotes.QuotesAdapterBase;
import quotes.QuotesPage;
import quotes.QuotesRow;
import quotes.RowListener;

/**
 * The adapter of a quotes table (one watchlist page), and the app-wide switches the tables share
 * (set at app start). The rows are the page's contracts; an empty page shows one empty-state row
 * when asked to. Market data is subscribed for the rows on screen once the fragment marks the
 * adapter subscribed.
 */
public abstract class QuotesAdapter extends QuotesAdapterBase {

    /** Quote tables are in use in this app. */
    public static volatile boolean enabled;

    private static volatile Object s_authBridge;
    private static volatile ListSorterInterface s_listSorter;

    /** View type of the empty-state row. */
    public static final int EMPTY_STATE_ROW_TYPE = -1;
    /** Default view type of a quote row. */
    public static final int QUOTE_ROW_TYPE = 0;
    /** Columns pinned at the left of the table unless a table says otherwise (the symbol column). */
    public static final int DEFAULT_COLUMNS_TO_FREEZE = 1;
    /** View type of the column header row (the first row while isHeaderVisible()). */
    public static final int HEADER_ROW_TYPE = -2;

    private final QuotesPage m_page;
    private final boolean m_showEmptyStateRow;
    private final QuotesData m_subscription;
    private final int m_rowLayout;
    private final int m_emptyRowLayout;
    private final int m_headerLayout;
    private final String m_layoutType;
    private boolean m_live = true;
    private int m_scrollPosition;
    private static final java.util.Map<String, Integer> s_scrollPositions = new java.util.concurrent.ConcurrentHashMap<>();
    private Comparison m_sortComparison;
    private RowListener m_rowListener;
    /** The next subscribe of this table waits until a page change has settled. */
    private boolean m_subscriptionDelayed;
    /** The page's columns (TableBuilder: saved for the page, else the layout type's). */
    private TableLayout m_columns;
    /** Redraws the rows of a record whose data changed (each bound row's record has it). */
    private final RecordListener m_rowUpdater = new RecordListener() {
        @Override
        public void onRecordChanged(Record record) {
            if (m_live) {
                runOnMainThread(() -> redrawRowsOf(record));
            }
        }
    };

    public QuotesAdapter(ActivityFeatures features, QuotesPage page, boolean showEmptyStateRow, RowListener rowListener,
            QuotesData subscription, int rowLayout, int emptyRowLayout, int headerLayout, String layoutType) {
        m_page = page;
        m_showEmptyStateRow = showEmptyStateRow;
        m_subscription = subscription;
        m_rowLayout = rowLayout;
        m_emptyRowLayout = emptyRowLayout;
        m_headerLayout = headerLayout;
        m_layoutType = layoutType;
        m_rowListener = rowListener;
        if (page != null) {
            Integer saved = page.id() != null ? s_scrollPositions.get(page.id()) : null;
            m_scrollPosition = saved != null ? saved : 0;
            for (ConidKey key : page.rows()) {
                allRows().add(new QuotesRow(key));
            }
        }
    }

    /** The bridge the tables use to open single-sign-on pages. */
    public static void setAuthBridge(Object authBridge) {
        s_authBridge = authBridge;
    }

    public static Object getAuthBridge() {
        return s_authBridge;
    }

    /** How the tables sort their rows. */
    public static void setListSorter(ListSorterInterface sorter) {
        s_listSorter = sorter;
    }

    /** A new empty bundle of dialog arguments. */
    public static android.os.Bundle newBundle() {
        return new android.os.Bundle();
    }

    /** Whether the text has something other than white space. */
    public static boolean isNotBlank(CharSequence s) {
        return util.StringUtils.isNotBlank(s);
    }

    /** Runs now on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable r) {
        BaseUIUtil.runOnUiThread(r);
    }

    public QuotesPage page() {
        return m_page;
    }

    public String layoutType() {
        return m_layoutType;
    }

    public QuotesData subscription() {
        return m_subscription;
    }

    /** A quotes table with the regular row layouts (predefined quote row, its empty-state row, table header). */
    public QuotesAdapter(ActivityFeatures features, QuotesPage page, boolean showEmptyStateRow, RowListener rowListener,
            QuotesData subscription, String layoutType) {
        this(features, page, showEmptyStateRow, rowListener, subscription, cylerel.app.R.layout.predefined_quote_row,
                cylerel.app.R.layout.predefined_quote_row_fake, cylerel.app.R.layout.table_header_row, layoutType);
    }

    /** The field ids the rows request (a new list each time: tables may leave fields out). */
    public List<Integer> getQuoteList() {
        List<Integer> fields = new java.util.ArrayList<>();
        for (Integer id : cylerel.activity.quotes.QuotesSubscription.QUOTE_FIELDS) {
            fields.add(id);
        }
        return fields;
    }

    /** Puts the row into the table (before the add row) unless it is there already, and shows it. */
    public void bindRow(BaseColumnModel row) {
        if (!(row instanceof QuotesRow)) {
            return;
        }
        List<QuotesRow> rows = allRows();
        if (!rows.contains(row)) {
            int at = rows.size();
            if (at > 0 && rows.get(at - 1).isAddRow() && !((QuotesRow) row).isAddRow()) {
                at--;
            }
            rows.add(at, (QuotesRow) row);
        }
        notifyChange();
    }

    /** The table's blank (add) row: the one at its end, or a new one. */
    public QuotesRow getBlankRow() {
        List<QuotesRow> rows = allRows();
        if (!rows.isEmpty() && rows.get(rows.size() - 1).isAddRow()) {
            return rows.get(rows.size() - 1);
        }
        return new QuotesRow(null);
    }

    /** The name of the table's page (as the page tracker names it). */
    public String pageName() {
        return m_page != null ? m_page.getPage() : null;
    }

    /** The listener told of the rows' clicks (edit mode or the row listener of the screen). */
    public void setRowClickListener(RowListener listener) {
        m_rowListener = listener;
    }

    /** The rows are built again from the page's contracts (the expanded row stays expanded). */
    public void refreshRows() {
        QuotesRow expanded = expandedRow();
        ConidKey expandedKey = expanded != null ? expanded.conidKey() : null;
        List<QuotesRow> rows = allRows();
        rows.clear();
        if (m_page != null) {
            for (ConidKey key : m_page.rows()) {
                QuotesRow row = new QuotesRow(key);
                row.setExpanded(key.equals(expandedKey));
                rows.add(row);
            }
        }
        notifyChange();
    }

    /** Shows the named page's rows again; only this table's own page is loaded here. */
    public void loadPage(String pageName) {
        if (pageName != null && pageName.equals(pageName())) {
            refreshRows();
        }
    }

    /** The page's columns changed: the rows are drawn with the new column set, and stream again unless a page change delays it. */
    public void reloadColumns() {
        applyLayout();
        if (!m_subscriptionDelayed) {
            subscribeNow();
        }
    }

    /** The rows shown in the table, in table order (no add row). */
    public List<QuotesRow> displayedRows() {
        return rows();
    }

    /** The data rows (contract rows) of the table. */
    public List<QuotesRow> getDataRows() {
        return rows();
    }

    /** The expanded row, null when none is. */
    public QuotesRow expandedRow() {
        for (QuotesRow row : allRows()) {
            if (row.isExpanded()) {
                return row;
            }
        }
        return null;
    }

    /** Expands or collapses the row at that position; expanding it collapses the others. */
    public void toggleRow(int position) {
        QuotesRow row = rowAt(position);
        if (row == null || !row.isExpandable()) {
            return;
        }
        boolean expand = !row.isExpanded();
        collapseRows();
        row.setExpanded(expand);
        notifyChange();
    }

    public void collapseRows() {
        boolean changed = false;
        for (QuotesRow row : allRows()) {
            if (row.isExpanded()) {
                row.setExpanded(false);
                row.setMetadata(null);
                changed = true;
            }
        }
        if (changed) {
            notifyChange();
        }
    }

    /**
     * Expands the row of the contract (conid and exchange as text); position is the row's position
     * when known, -1 to look it up.
     */
    public void expandRow(String conidEx, int position) {
        QuotesRow row = position >= 0 ? rowAt(position) : null;
        if (row == null || row.conidKey() == null || !conidEx.equals(row.conidKey().conidEx())) {
            row = null;
            for (QuotesRow candidate : allRows()) {
                if (candidate.conidKey() != null && conidEx.equals(candidate.conidKey().conidEx())) {
                    row = candidate;
                    break;
                }
            }
        }
        if (row != null && row.isExpandable()) {
            row.setExpanded(true);
            notifyChange();
        }
    }

    /** The expanded row's data (its chart) arrived: the row that it belongs to shows it. */
    public void updateExpandedRowData(ExpanderData data) {
        QuotesRow row = expandedRow();
        if (row != null && row.conidKey() != null
                && (data.matchesData(row.conidKey().conidExchange()) || data.matchesData(row.conidKey().conidEx()))) {
            row.setMetadata(data);
            notifyChange();
        }
    }

    /** The table's rows stream market data (the subscription streams the shown page). */
    public void subscribeNow() {
        m_subscriptionDelayed = false;
        setLive(true);
        setSubscribed();
        if (m_subscription != null) {
            m_subscription.subscribeRows();
        }
    }

    /** Subscribes the table unless it has been unsubscribed again meanwhile (a later page change). */
    public void subscribe() {
        if (m_subscriptionDelayed) {
            subscribeNow();
        }
    }

    /** True when the next subscribe waits until the page change has settled. */
    public boolean isSubscriptionDelayed() {
        return m_subscriptionDelayed;
    }

    /**
     * Stops the table's subscription; true when it was subscribed. delayNext: its next subscribe
     * waits until a page change has settled.
     */
    public boolean forceUnsubscribe(boolean delayNext) {
        boolean wasSubscribed = isSubscribed();
        clearSubscribed();
        m_subscriptionDelayed = delayNext;
        return wasSubscribed;
    }

    /** Stops the table's subscription and the streaming of its rows' quotes. */
    public void unsubscribe(boolean delayNext) {
        forceUnsubscribe(delayNext);
        setLive(false);
        for (QuotesRow row : allRows()) {
            Record record = row.quoteRecord();
            if (record != null) {
                record.removeListener(m_rowUpdater, false);
            }
        }
        if (m_subscription instanceof cylerel.activity.quotes.QuotesSubscription) {
            ((cylerel.activity.quotes.QuotesSubscription) m_subscription).unsubscribeQuotes();
        }
    }

    /** The table stops showing streamed data (its page is being swiped away). */
    public void stopUpdates() {
        setLive(false);
    }

    /** The rows' places in the subscribed frame are forgotten; the list places them again. */
    public void clearRowCache() {
        for (QuotesRow row : allRows()) {
            row.setMarketDataVisible(false);
        }
    }

    /** The holder of the empty-state (fake) row. */
    public RecyclerView.ViewHolder createFakeRowViewHolder(View view) {
        return new ViewHolder(view);
    }

    /** A row's holder; refresh draws the row's extra content again when it is bound. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }

        public void refresh() {
        }
    }

    /** The row at that position (same as rowAt). */
    public QuotesRow getRow(int position) {
        return rowAt(position);
    }

    public Object itemAt(int position) {
        return rowAt(position);
    }

    /** Adds the contract's row before the add row (at the end when there is none) and to the page. */
    public void addContract(ConidKey conidKey) {
        if (indexOf(conidKey) != -1) {
            return;
        }
        List<QuotesRow> rows = allRows();
        int at = rows.size();
        if (at > 0 && rows.get(at - 1).isAddRow()) {
            at--;
        }
        rows.add(at, new QuotesRow(conidKey));
        if (m_page != null && !m_page.rows().contains(conidKey)) {
            m_page.rows().add(conidKey);
        }
    }

    /** Adds the contracts' rows (the next page of a longer list) and shows them. */
    public void appendContracts(List<ConidKey> conidKeys) {
        for (ConidKey key : conidKeys) {
            addContract(key);
        }
        notifyChange();
    }

    public boolean hasSorting() {
        return m_sortComparison != null && s_listSorter != null;
    }

    /** Sorts the contract rows by the table's sort (the add row stays last) and shows them. */
    public void sort() {
        if (!hasSorting()) {
            return;
        }
        List<QuotesRow> rows = allRows();
        QuotesRow addRow = !rows.isEmpty() && rows.get(rows.size() - 1).isAddRow() ? rows.remove(rows.size() - 1) : null;
        s_listSorter.sortList(rows, m_sortComparison);
        if (addRow != null) {
            rows.add(addRow);
        }
        notifyChange();
    }

    /** Shows the rows again (their data changed). */
    public void refresh() {
        refreshExtraData();
        notifyChange();
    }

    /** The rows' extra data (e.g. logos) is taken again; nothing beyond the rows by default. */
    public void refreshExtraData() {
    }

    /** The rows changed: the table is drawn again on the main thread. */
    public void notifyChange() {
        runOnMainThread(this::notifyDataSetChanged);
    }

    /** The page's rows were reordered or replaced in place: the table shows the page's rows again. */
    public void onRowsReordered() {
        refreshRows();
    }

    /** A table that is not live shows no streaming data. */
    public void setLive(boolean live) {
        m_live = live;
    }

    public boolean isLive() {
        return m_live;
    }

    /** The page's column layout was (re)built: rows are drawn with it. */
    public void applyLayout() {
        m_columns = TableBuilder.forPage(m_page, m_layoutType).apply();
        notifyDataSetChanged();
    }

    /** The columns the rows show (the page's layout, built on first use). */
    public TableLayout columns() {
        if (m_columns == null) {
            m_columns = TableBuilder.forPage(m_page, m_layoutType).apply();
        }
        return m_columns;
    }

    private void redrawRowsOf(Record record) {
        for (int i = 0; i < getItemCount(); i++) {
            QuotesRow row = getItemViewType(i) < 0 ? null : rowAt(i);
            if (row != null && row.quoteRecord() == record) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * The cells of a quote row view, one per column of the layout they were made for, put in its
     * order. The row's views that its layout hides (bid, ask) are the cells of columns the user
     * may choose: shown while their column is in the layout.
     */
    public static class CellsHolder extends RecyclerView.ViewHolder {
        private TableLayout m_layout;
        private final List<RowHolder> m_cells = new java.util.ArrayList<>();
        private final List<View> m_chosenCells = new java.util.ArrayList<>();

        public CellsHolder(View view) {
            super(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.GONE) {
                    m_chosenCells.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /** Binds the row's cells, made again when the table's columns changed since. */
        public void bind(TableLayout layout, int position, QuotesRow row) {
            if (layout != m_layout) {
                m_layout = layout;
                m_cells.clear();
                for (View cell : m_chosenCells) {
                    cell.setVisibility(View.GONE);
                }
                for (TableColumn column : layout.getColumns()) {
                    RowHolder cell = column.createHolder(itemView);
                    if (cell instanceof ValueCell && m_chosenCells.contains(((ValueCell) cell).getValueView())) {
                        ((ValueCell) cell).getValueView().setVisibility(View.VISIBLE);
                    }
                    m_cells.add(cell);
                }
                if (itemView instanceof FixedColumnRowLayout) {
                    ((FixedColumnRowLayout) itemView).orderCells(m_cells);
                }
            }
            for (RowHolder cell : m_cells) {
                cell.bindNested(position, row);
            }
        }
    }

    /** Remembers the list's first shown row (saveState keeps it for the page's next table). */
    public void saveScrollPosition(OneWayScrollPaceableRecyclerView recyclerView) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            m_scrollPosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }
    }

    /** Keeps the table's state (its scroll position) for the page, for a table made again later. */
    public void saveState() {
        if (m_page != null && m_page.id() != null) {
            s_scrollPositions.put(m_page.id(), m_scrollPosition);
        }
    }

    /** Scrolls the list back to the row saved for the page. */
    public void restoreScrollPosition(OneWayScrollPaceableRecyclerView recyclerView) {
        if (m_scrollPosition > 0 && m_scrollPosition < getItemCount()) {
            recyclerView.scrollToPosition(m_scrollPosition);
        }
    }

    /** How many left columns stay in place when the table scrolls sideways. */
    public int getMaxColumnsToFreeze() {
        return DEFAULT_COLUMNS_TO_FREEZE;
    }

    public int getRowType(BaseColumnModel row) {
        return getQuoteRowType((QuotesRow) row);
    }

    /** The view type of a quote row (tables with several row looks override it). */
    public int getQuoteRowType(QuotesRow row) {
        return QUOTE_ROW_TYPE;
    }

    private boolean showsEmptyStateRow() {
        return m_showEmptyStateRow && allRows().isEmpty();
    }

    /** The table shows its column header (the header layout) as its first row; tables that want it say so. */
    public boolean isHeaderVisible() {
        return false;
    }

    /** 1 while the header row leads the rows, else 0 (the empty-state row shows no header). */
    private int headerRows() {
        return isHeaderVisible() && !showsEmptyStateRow() ? 1 : 0;
    }

    @Override
    public QuotesRow rowAt(int position) {
        return super.rowAt(position - headerRows());
    }

    @Override
    public int indexOf(ConidKey conidKey) {
        int index = super.indexOf(conidKey);
        return index < 0 ? index : index + headerRows();
    }

    @Override
    public int getItemCount() {
        return showsEmptyStateRow() ? 1 : super.getItemCount() + headerRows();
    }

    @Override
    public int getItemViewType(int position) {
        if (showsEmptyStateRow()) {
            return EMPTY_STATE_ROW_TYPE;
        }
        if (position < headerRows()) {
            return HEADER_ROW_TYPE;
        }
        return getRowType(rowAt(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == EMPTY_STATE_ROW_TYPE ? m_emptyRowLayout : viewType == HEADER_ROW_TYPE ? m_headerLayout : m_rowLayout;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return viewType == EMPTY_STATE_ROW_TYPE ? createFakeRowViewHolder(view)
                : viewType == HEADER_ROW_TYPE ? new RecyclerView.ViewHolder(view) { } : new CellsHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        QuotesRow row = showsEmptyStateRow() ? null : rowAt(position);
        holder.itemView.setTag(row);
        holder.itemView.setActivated(row != null && row.isHighlighted());
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).refresh();
        }
        if (holder instanceof CellsHolder && row != null && !row.isAddRow()) {
            Record record = row.quoteRecord();
            if (record != null) {
                record.addListener(m_rowUpdater, false);
            }
            ((CellsHolder) holder).bind(columns(), position, row);
        }
    }
}
