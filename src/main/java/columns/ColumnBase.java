package columns;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import control.Record;

import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

import tablemodel.PositionHolder;

/**
 * A portfolio column that shows one value of each position (and of a contract record where the
 * table shows records), right aligned. Subclasses give the value; the cell holder writes it.
 */
public abstract class ColumnBase extends TableColumn {

    public ColumnBase(String key, int width, int cellId, String[] headerTexts) {
        super(key, width, Gravity.END | Gravity.CENTER_VERTICAL, cellId, headerTexts);
    }

    /** The position's value in this column, or null. */
    public abstract String getText(PortfolioPosition position);

    /** The record's value in this column, or null. */
    public abstract String getRecordText(Record record);

    /** The text of the position's cell: its value, "" when it has none. */
    public String getCellText(PortfolioPosition position) {
        String text = position != null ? getText(position) : null;
        return text != null ? text : "";
    }

    @Override
    public Object getValue(BaseColumnModel model) {
        PortfolioPosition position = model instanceof PositionHolder ? ((PositionHolder) model).getPosition() : null;
        return position != null ? getText(position) : null;
    }

    @Override
    public RowHolder createHolder(View view) {
        return new ColumnHolder(view, getKey(), isPartitioned());
    }

    /** The cell of one row: its text view shows the row's position value. */
    public class ColumnHolder extends RowHolder {
        private final TextView m_textView;
        private final String m_key;
        private final boolean m_partitioned;

        public ColumnHolder(View view, String key, boolean partitioned) {
            super(view);
            View text = view.findViewById(getCellId());
            m_textView = text instanceof TextView ? (TextView) text : view instanceof TextView ? (TextView) view : null;
            m_key = key;
            m_partitioned = partitioned;
        }

        public TextView getTextView() {
            return m_textView;
        }

        public String getKey() {
            return m_key;
        }

        /** The column of a partition (allocation) row set. */
        public boolean isPartitioned() {
            return m_partitioned;
        }

        /** A click on the cell is its own (not the row's). */
        public boolean isClickable() {
            return false;
        }

        public String formatText(PortfolioPosition position) {
            return getCellText(position);
        }

        /** The text of the row's cell: the formatted position value, "" for a row without one. */
        public String getValueText(BaseColumnModel model) {
            PortfolioPosition position = model instanceof PositionHolder ? ((PositionHolder) model).getPosition() : null;
            return position != null ? formatText(position) : "";
        }

        @Override
        public void bindCell(BaseColumnModel model, int position) {
            if (m_textView != null) {
                m_textView.setText(getValueText(model));
            }
            bindRow(model, position);
        }

        /** Called after the text is set; subclasses style the cell here. */
        public void bindRow(BaseColumnModel model, int position) {
            if (m_textView != null) {
                m_textView.setClickable(isClickable());
            }
        }
    }
}
