package rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cylerel.shared.ui.table.BaseFixedColumnTableModelAdapter;
import cylerel.shared.ui.table.TableBase;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableHost;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableRows;

import model.BaseColumnModel;

/**
 * A RecyclerView table (BaseFixedColumnTableModelAdapter) whose rows are padded by leftGap/rightGap,
 * whose scrollable part is the view scrollableId of the row and is contentWidth() wide, and whose
 * header sorts only when isClickable(). Its data (createModel) shows through it once attached
 * (onModelAttached) until detached (onModelDetached).
 */
public abstract class BaseTableRow extends BaseFixedColumnTableModelAdapter<RecyclerView.ViewHolder> {
    private RecyclerView m_list;

    public BaseTableRow(TableHost host, TableBase model, int rowLayoutId, int extraLayoutId, int headerLayoutId, TableLayout layout) {
        super(host, model, rowLayoutId, extraLayoutId, headerLayoutId, layout);
    }

    /** The table's own data when none is given (called from the constructor). */
    public TableBase createModel(BaseTableRow row) {
        return null;
    }

    @Override
    public final TableBase createModel(TableHost tableHost) {
        return createModel(this);
    }

    public int leftGap() {
        return 0;
    }

    public int rightGap() {
        return 0;
    }

    /** The scrollable part of a row view (-1: the row is one piece). */
    public int scrollableId() {
        return -1;
    }

    @Override
    public int getScrollableRowId() {
        return scrollableId();
    }

    /** Whether a header click sorts the table. */
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean handleColumnAction(TableColumn column, Boolean value, boolean rowClick, boolean vertical) {
        return isClickable() && super.handleColumnAction(column, value, rowClick, vertical);
    }

    /** Shows the header and the rows again. */
    public void refresh() {
        refreshAll();
    }

    /** The width of the table's rows (the list's), 0 before the table is shown. */
    public int rowWidth() {
        return m_list != null ? m_list.getWidth() : 0;
    }

    /** The width left for the cells: the row's without the gaps. */
    public int contentWidth() {
        return Math.max(0, rowWidth() - leftGap() - rightGap());
    }

    public BaseColumnModel getRowAt(int position) {
        return getItem(position);
    }

    /** The data shows through this table from now on. */
    public void onModelAttached() {
        if (getTableModel() != null) {
            getTableModel().setModel(this);
        }
        notifyChange();
    }

    /** The data no longer shows through this table. */
    public void onModelDetached() {
        if (getTableModel() != null && getTableModel().getController() == this) {
            getTableModel().setModel(null);
        }
    }

    @Override
    public TableRows.RowContent createRowContent(View rowView, java.util.List<cylerel.shared.ui.table.RowHolder> cells, boolean applyPadding) {
        rowView.setPadding(leftGap(), rowView.getPaddingTop(), rightGap(), rowView.getPaddingBottom());
        return super.createRowContent(rowView, cells, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int width = contentWidth();
        View scrollable = scrollableId() > 0 ? holder.itemView.findViewById(scrollableId()) : null;
        if (scrollable != null && width > 0) {
            scrollable.setMinimumWidth(width);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        m_list = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        m_list = null;
    }
}
