package cylerel.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cylerel.shared.columnchooser.WebAppColumn;
import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;
import model.TableRow;

import quotes.RowListener;

import sorting.TableSortingModel;

import tablemodel.TableLifecycle;

/**
 * Base of the tables shown in a RecyclerView (FixedColumnTableLayoutManager keeps the first
 * column in place while the others scroll). The adapter shows the rows its data (a TableBase)
 * hands it with setRows; it is the data's controller while attached to a RecyclerView. Each row
 * view gets one cell holder per column of the row type's layout.
 */
public abstract class BaseFixedColumnTableModelAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements TableController, TableHost, TableEventListener {
    /** View type of the footer item after the rows. */
    public static final int FOOTER_VIEW_TYPE = 5;
    /** View type of a plain row. */
    public static final int ROW_VIEW_TYPE = 0;

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final TableHost m_host;
    private final TableBase m_tableModel;
    private final int m_rowLayoutId;
    private final int m_extraLayoutId;
    private final int m_headerLayoutId;
    private final TableLayout m_layout;
    private final Set<Integer> m_selected = new HashSet<>();
    private final RefreshHelper m_refreshHelper = new RefreshHelper();
    private final ViewportHandler m_viewportHandler = new ViewportHandler();
    private List<BaseColumnModel> m_rows = new ArrayList<>();
    private RecyclerView m_recyclerView;
    private RowListener m_listener;
    private View m_emptyView;
    private RowExpander m_rowExpander;
    private TableSortingModel m_painter;
    private View m_headerView;
    // the header cells showing a column's header, and the layout version the row views were made for
    private final List<TextView> m_headerCells = new ArrayList<>();
    private int m_rowsVersion;

    public final LayoutInflater inflater;
    public final SortIndicator sortIndicator = new SortIndicator();

    /**
     * rowLayoutId: the row view; extraLayoutId: a second row view (-1: none); headerLayoutId: the
     * header row view (-1: none).
     */
    public BaseFixedColumnTableModelAdapter(TableHost host, TableBase tableModel, int rowLayoutId, int extraLayoutId,
                                            int headerLayoutId, TableLayout layout) {
        m_host = host;
        // No data given: the table makes its own (createModel gets the table as its host).
        m_tableModel = tableModel != null ? tableModel : createModel(this);
        m_rowLayoutId = rowLayoutId;
        m_extraLayoutId = extraLayoutId;
        m_headerLayoutId = headerLayoutId;
        m_layout = layout;
        inflater = LayoutInflater.from(host.activity());
    }

    /** The table's own data when none is given to the constructor (called from it). */
    public TableBase createModel(TableHost tableHost) {
        return null;
    }

    /** The sort state of the table's header (null: the header does not sort). */
    public TableSortingModel createPainter(Context context) {
        return null;
    }

    /** The whole-row cells of the table's row types (null: rows have none). */
    public RowExpander createRowAdapter() {
        return null;
    }

    public TableSortingModel getPainter() {
        return m_painter;
    }

    /**
     * The table's header row (null when the table has none): the header layout, whose cell of each
     * column (its header view id, else its text view id as in the rows) shows the column's header; a click on a
     * sortable one sorts by it (the painter's header click, handleColumnAction).
     */
    public View createHeaderView(ViewGroup parent) {
        if (m_headerLayoutId <= 0) {
            return null;
        }
        m_headerView = inflater.inflate(m_headerLayoutId, parent, false);
        refreshHeader();
        return m_headerView;
    }

    public TableHost getTableHost() {
        return m_host;
    }

    /** The host as the table's owner (hosts of these tables are TableContexts). */
    public TableContext getTableContext() {
        return (TableContext) m_host;
    }

    public TableBase getTableModel() {
        return m_tableModel;
    }

    /** The table's data (same as getTableModel()). */
    public TableBase getOptions() {
        return m_tableModel;
    }

    public TableLayout getColumns() {
        return m_layout;
    }

    // rows

    public List<BaseColumnModel> getRows() {
        return m_rows;
    }

    public List<BaseColumnModel> rows() {
        return m_rows;
    }

    /** Shows the given rows (from any thread). */
    public void setRows(List<BaseColumnModel> rows) {
        final List<BaseColumnModel> copy = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        runOnUi(() -> {
            m_rows = copy;
            m_selected.clear();
            notifyDataSetChanged();
            updateEmptyView();
        });
    }

    public BaseColumnModel getItem(int position) {
        return position >= 0 && position < m_rows.size() ? m_rows.get(position) : null;
    }

    /** Redraws the row (if shown). */
    public void updateRow(BaseColumnModel row) {
        runOnUi(() -> {
            int index = m_rows.indexOf(row);
            if (index >= 0) {
                notifyItemChanged(index);
            }
        });
    }

    public void setEmptyView(View emptyView) {
        m_emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (m_emptyView != null) {
            BaseUIUtil.setVisibleOrGone(m_emptyView, m_rows.isEmpty());
        }
    }

    // view types and holders

    /** Whether the footer item follows the rows (given the row count). */
    public boolean shouldShowFooter(int pos) {
        return false;
    }

    /** A view type that replaces the row's own one at pos (null: none); itemCount = getItemCount(). */
    public Integer getExtraViewType(int pos, int itemCount, int rowViewType) {
        return null;
    }

    public int getItemViewType(BaseColumnModel row) {
        return ROW_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return m_rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= m_rows.size()) {
            return FOOTER_VIEW_TYPE;
        }
        int rowType = getItemViewType(m_rows.get(position));
        Integer extra = getExtraViewType(position, getItemCount(), rowType);
        return extra != null ? extra : rowType;
    }

    @Override
    public long getItemId(int position) {
        BaseColumnModel row = getItem(position);
        return row != null ? System.identityHashCode(row) : RecyclerView.NO_ID - 1 - position;
    }

    /** The columns of the given row type. */
    public TableLayout getColumnConfig(int viewType) {
        return m_layout;
    }

    public TableLayout getLayoutFor(int viewType) {
        return getColumnConfig(viewType);
    }

    /** The row view's layout (a fixed half holding the scrollable one when that is set). */
    public int getFixedRowLayoutId() {
        return m_rowLayoutId;
    }

    /** The scrollable half of a row view (-1: the row view is one piece). */
    public int getScrollableRowLayoutId() {
        return -1;
    }

    /** Where the scrollable half goes in the fixed half. */
    public int getScrollableRowId() {
        return -1;
    }

    /** Horizontal padding of padded rows. */
    public int getGap() {
        return 0;
    }

    /** Bottom padding of padded rows. */
    public int getBottomGap() {
        return 0;
    }

    /**
     * The cell of a whole row (an editor, an expander) of the row type: the row adapter's cell for
     * the row's first child (the default has none).
     */
    public RowHolder createRowCell(View rowView, int viewType) {
        if (m_rowExpander == null) {
            m_rowExpander = createRowAdapter();
        }
        if (m_rowExpander == null) {
            return null;
        }
        View cell = rowView instanceof ViewGroup && ((ViewGroup) rowView).getChildCount() > 0
                ? ((ViewGroup) rowView).getChildAt(0) : rowView;
        return m_rowExpander.createCell(cell, viewType);
    }

    public View inflateRow(int layoutId, ViewGroup parent) {
        View row = inflater.inflate(layoutId, parent, false);
        int scrollableLayout = getScrollableRowLayoutId();
        if (scrollableLayout > 0 && row instanceof ViewGroup) {
            View container = row.findViewById(getScrollableRowId());
            ViewGroup target = container instanceof ViewGroup ? (ViewGroup) container : (ViewGroup) row;
            target.addView(inflater.inflate(scrollableLayout, target, false));
        }
        return row;
    }

    /** One cell holder per column of the layout. */
    public List<RowHolder> buildRow(boolean withHolders, View rowView, TableLayout layout, int viewType) {
        if (layout == null) {
            return Collections.emptyList();
        }
        List<TableColumn> columns = layout.getColumns();
        boolean hasHolders = withHolders && WebAppColumn.hasWebAppColumn(columns);
        List<RowHolder> cells = new ArrayList<>(columns.size());
        for (TableColumn column : columns) {
            cells.add(column.createHolder(rowView, hasHolders));
        }
        return cells;
    }

    public TableRows.RowContent createRowContent(View rowView, List<RowHolder> cells, boolean applyPadding) {
        if (applyPadding) {
            rowView.setPadding(getGap(), rowView.getPaddingTop(), getGap(), getBottomGap());
        }
        return new TableRows.RowContent(rowView, cells);
    }

    public RecyclerView.ViewHolder createRowHolderWithLayout(View rowView, TableLayout layout, int viewType) {
        RowHolder rowCell = createRowCell(rowView, viewType);
        List<RowHolder> cells = buildRow(true, rowView, layout, viewType);
        if (rowView instanceof FixedColumnRowLayout) {
            ((FixedColumnRowLayout) rowView).orderCells(cells);
        }
        return new TableRows.RowHolder(rowView, createRowContent(rowView, cells, false), rowCell);
    }

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return (VH) createRowHolderWithLayout(inflateRow(getFixedRowLayoutId(), parent), getColumnConfig(viewType), viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        BaseColumnModel row = getItem(position);
        if (holder instanceof TableRows.RowHolder && row != null) {
            ((TableRows.RowHolder) holder).bind(position, row);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        m_recyclerView = recyclerView;
        m_rowsVersion = m_layout != null ? m_layout.getVersion() : 0;
        if (m_painter == null) {
            m_painter = createPainter(recyclerView.getContext());
            refreshHeader();
        }
        if (m_tableModel != null) {
            m_tableModel.setModel(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        m_recyclerView = null;
        if (m_tableModel != null && m_tableModel.getController() == this) {
            m_tableModel.setModel(null);
        }
    }

    /** Attached to a RecyclerView (so the data's controller). */
    public boolean isAttached() {
        return m_recyclerView != null;
    }

    /** Runs the task once the table is attached (the data's queue, else at once when attached). */
    public void runWhenReady(Runnable task) {
        if (m_tableModel instanceof TableLifecycle) {
            ((TableLifecycle) m_tableModel).runWhenAttached(task);
        } else if (isAttached()) {
            runOnUi(task);
        }
    }

    /**
     * Sorts the rows by the column (asc null: the column's default order; abs: by absolute value;
     * noDelay: at once); false when the table can't sort by it.
     */
    public boolean onSort(TableColumn column, Boolean asc, boolean abs, boolean noDelay) {
        return false;
    }

    /** A row was clicked (the screen's row click listener hands it on). */
    public void onRowClick(BaseColumnModel row) {
    }

    public RefreshHelper getRefreshHelper() {
        return m_refreshHelper;
    }

    public ViewportHandler viewportHandler() {
        return m_viewportHandler;
    }

    /** The first row on screen changed. */
    public void onViewportChanged(int firstVisiblePosition) {
    }

    private void runOnUi(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            UI_HANDLER.post(task);
        }
    }

    // TableController

    @Override
    public boolean isRowSelected(int pos) {
        return m_selected.contains(pos);
    }

    @Override
    public void runDelayed(boolean delayedNotify, int delayMillis, Runnable run) {
        UI_HANDLER.postDelayed(() -> {
            run.run();
            if (delayedNotify) {
                notifyDataSetChanged();
            }
        }, delayMillis);
    }

    @Override
    public void refreshAll() {
        onRefresh();
        notifyChange();
    }

    @Override
    public Activity activity() {
        return m_host.activity();
    }

    // TableHost (the table hosts its own data)

    @Override
    public View findViewById(int id) {
        return m_host.findViewById(id);
    }

    @Override
    public boolean runOnUiThread(Runnable runnable) {
        return m_host.runOnUiThread(runnable);
    }

    // TableEventListener (the header's sort state)

    /** The table is refreshed: the header shows the sort state again. */
    @Override
    public void onRefresh() {
        refreshHeader();
    }

    /**
     * The header row shows the columns' headers and sort state again, in the columns' order (a
     * removed column's cell empty, after them); the rows are redrawn, made again when the
     * layout's columns changed.
     */
    @Override
    public void refreshHeader() {
        View header = m_headerView;
        if (header != null && m_layout != null) {
            for (TextView cell : m_headerCells) {
                cell.setText(null);
            }
            m_headerCells.clear();
            for (TableColumn column : m_layout.getColumns()) {
                int cellId = column.getHeaderViewId() > 0 ? column.getHeaderViewId() : column.getTextViewId();
                View cell = header.findViewById(cellId);
                if (cell instanceof TextView) {
                    m_headerCells.add((TextView) cell);
                    column.bindHeaderView((TextView) cell);
                    if (m_painter != null) {
                        m_painter.applyColumn((TextView) cell, column);
                    }
                }
            }
            if (header instanceof FixedColumnRowLayout) {
                ((FixedColumnRowLayout) header).orderCells(m_headerCells);
            }
        }
        if (m_recyclerView != null && m_layout != null && m_layout.getVersion() != m_rowsVersion) {
            // a new adapter for the list drops the row views of the old columns
            m_recyclerView.setAdapter(this);
        }
        notifyChange();
    }

    @Override
    public boolean isRowVisible(BaseColumnModel row) {
        return m_rows.contains(row);
    }

    /** A header column was clicked (value: the new direction, null unsorted): the table sorts by it. */
    @Override
    public boolean handleColumnAction(TableColumn column, Boolean value, boolean rowClick, boolean vertical) {
        return onSort(column, value, false, false);
    }

    /** The table's data. */
    @Override
    public TableModel getModel() {
        return m_tableModel;
    }

    @Override
    public void setListener(RowListener listener) {
        m_listener = listener;
    }

    /** A value shown by the table changed: redraw. */
    @Override
    public void updateField(String columnKey, int value) {
        notifyChange();
    }

    @Override
    public void clearCache() {
        m_selected.clear();
        notifyChange();
    }

    @Override
    public void scrollToRow(int pos) {
        RecyclerView recyclerView = m_recyclerView;
        if (recyclerView != null && pos >= 0 && pos < getItemCount()) {
            recyclerView.scrollToPosition(pos);
        }
    }

    @Override
    public void removeRow(int pos) {
        runOnUi(() -> {
            if (pos >= 0 && pos < m_rows.size()) {
                m_rows = new ArrayList<>(m_rows);
                m_rows.remove(pos);
                Set<Integer> shifted = new HashSet<>();
                for (int selected : m_selected) {
                    if (selected != pos) {
                        shifted.add(selected > pos ? selected - 1 : selected);
                    }
                }
                m_selected.clear();
                m_selected.addAll(shifted);
                notifyItemRemoved(pos);
                updateEmptyView();
            }
        });
    }

    /** Asks the data for its rows again. */
    @Override
    public void reload() {
        if (m_tableModel instanceof TableLifecycle) {
            ((TableLifecycle) m_tableModel).reloadData();
        } else {
            notifyChange();
        }
    }

    @Override
    public void notifyChange() {
        runOnUi(this::notifyDataSetChanged);
    }

    /** Rows of these tables do not expand. */
    @Override
    public boolean isExpanded(int row) {
        return false;
    }

    @Override
    public void collapseAll() {
        notifyChange();
    }

    /** Rows come sorted from the data. */
    @Override
    public void sortRows() {
        notifyChange();
    }

    @Override
    public void selectRows(int[] indexes) {
        m_selected.clear();
        if (indexes != null) {
            for (int index : indexes) {
                m_selected.add(index);
            }
        }
        notifyChange();
    }

    @Override
    public void onRowClicked(TableRow row) {
        if (row instanceof BaseColumnModel) {
            onRowClick((BaseColumnModel) row);
        }
    }

    /** Paced redraws: many requests within the interval give one redraw; reset drops a pending one. */
    public class RefreshHelper {
        private static final int INTERVAL_MS = 250;
        private boolean m_pending;
        private final Runnable m_refresh = () -> {
            m_pending = false;
            notifyDataSetChanged();
        };

        public void request() {
            if (!m_pending) {
                m_pending = true;
                UI_HANDLER.postDelayed(m_refresh, INTERVAL_MS);
            }
        }

        public void reset() {
            UI_HANDLER.removeCallbacks(m_refresh);
            m_pending = false;
        }
    }

    /** Follows the first row on screen; a change (or force) tells onViewportChanged. */
    public class ViewportHandler {
        private int m_first = -1;

        public void onPositionChanged(int firstVisiblePosition, boolean force) {
            if (force || firstVisiblePosition != m_first) {
                m_first = firstVisiblePosition;
                onViewportChanged(firstVisiblePosition);
            }
        }
    }

    /** The sorted column's mark in the header. */
    public class SortIndicator {
        private TableColumn m_column;

        public void show(TableColumn column, boolean descending, boolean abs) {
            clear();
            m_column = column;
            column.setSortAscending(!descending);
            notifyChange();
        }

        public void clear() {
            if (m_column != null) {
                m_column.clearSort();
                m_column = null;
                notifyChange();
            }
        }
    }
}
