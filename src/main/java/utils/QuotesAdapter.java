package utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import conid.ConidKey;
import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.quotes.QuotesData;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.util.BaseUIUtil;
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

    private final QuotesPage m_page;
    private final boolean m_showEmptyStateRow;
    private final QuotesData m_subscription;
    private final int m_rowLayout;
    private final int m_emptyRowLayout;
    private final String m_layoutType;
    private boolean m_live = true;
    private int m_scrollPosition;
    private static final java.util.Map<String, Integer> s_scrollPositions = new java.util.concurrent.ConcurrentHashMap<>();
    private Comparison m_sortComparison;

    public QuotesAdapter(ActivityFeatures features, QuotesPage page, boolean showEmptyStateRow, RowListener rowListener,
            QuotesData subscription, int rowLayout, int emptyRowLayout, int headerLayout, String layoutType) {
        m_page = page;
        m_showEmptyStateRow = showEmptyStateRow;
        m_subscription = subscription;
        m_rowLayout = rowLayout;
        m_emptyRowLayout = emptyRowLayout;
        m_layoutType = layoutType;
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

    public static ListSorterInterface getListSorter() {
        return s_listSorter;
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

    /** The page's rows were reordered or replaced in place. */
    public void onRowsReordered() {
        notifyChange();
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
        notifyDataSetChanged();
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

    @Override
    public int getItemCount() {
        return showsEmptyStateRow() ? 1 : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (showsEmptyStateRow()) {
            return EMPTY_STATE_ROW_TYPE;
        }
        return getRowType(rowAt(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == EMPTY_STATE_ROW_TYPE ? m_emptyRowLayout : m_rowLayout;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        QuotesRow row = showsEmptyStateRow() ? null : rowAt(position);
        holder.itemView.setTag(row);
        holder.itemView.setActivated(row != null && row.isHighlighted());
    }
}
