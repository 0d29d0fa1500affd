package cylerel.shared.ui.table;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import model.BaseColumnModel;

/**
 * Rows of a RecyclerView table: a row's cells (RowContent) and the view holder that binds them
 * (RowHolder).
 */
public final class TableRows {
    private TableRows() {}

    /** The cell holders of one row view, one per column of its layout. */
    public static class RowContent {
        public final View rowView;
        public final List<cylerel.shared.ui.table.RowHolder> cells;

        public RowContent(View rowView, List<cylerel.shared.ui.table.RowHolder> cells) {
            this.rowView = rowView;
            this.cells = cells;
        }

        public void bind(int position, BaseColumnModel model) {
            for (cylerel.shared.ui.table.RowHolder cell : cells) {
                if (cell != null) {
                    cell.bindNested(position, model);
                }
            }
        }
    }

    /** The view holder of a table row; rowCell (may be null) is the row's extra whole-row cell. */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public final RowContent content;
        public final cylerel.shared.ui.table.RowHolder rowCell;

        public RowHolder(View itemView, RowContent content, cylerel.shared.ui.table.RowHolder rowCell) {
            super(itemView);
            this.content = content;
            this.rowCell = rowCell;
        }

        public void bind(int position, BaseColumnModel model) {
            if (content != null) {
                content.bind(position, model);
            }
            if (rowCell != null) {
                rowCell.bindNested(position, model);
            }
        }
    }
}
