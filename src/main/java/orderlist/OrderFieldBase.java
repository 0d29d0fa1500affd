package orderlist;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;

import model.BaseColumnModel;

import resources.ViewIds;

import style.ColumnStyle;

/**
 * A column of the live orders list: its cell text is formatted from the row's order
 * (formatValue(LiveOrderRow)); the fields it shows are fieldIds(). Its cells are TextHolders.
 */
public abstract class OrderFieldBase extends TableColumn {

    private ColumnStyle m_style = ColumnStyle.TEXT;

    /** key, weight (its share of the row's width), gravity of the cell text, header title. */
    public OrderFieldBase(String key, int weight, int gravity, String title) {
        super(key, weight, gravity, ViewIds.columnHeader, title);
        // each column is its own cell (live_orders_text_cell: the text view columnHeader) in the row's cells container
        setLayout(cylerel.app.R.layout.live_orders_text_cell);
    }

    public void setStyle(ColumnStyle style) {
        m_style = style;
    }

    public ColumnStyle getStyle() {
        return m_style;
    }

    /** The order fields the column shows (the table subscribes to them). */
    public abstract Integer[] fieldIds();

    @Override
    public Integer[] getColumnIds() {
        return fieldIds();
    }

    /** The cell text of an order row. */
    public abstract String formatValue(LiveOrderRow row);

    /** The kind of cell: the column's style (text or number), which aligns the cell text. */
    public int rowType() {
        return m_style.ordinal();
    }

    /** The id of the cell's text view in the row layout. */
    public int textViewId() {
        return getTextViewId();
    }

    /** The cell text of a row: formatted from the order for an order row, none for other rows. */
    public Object rowValue(BaseColumnModel model) {
        return model instanceof LiveOrderRow ? formatValue((LiveOrderRow) model) : null;
    }

    @Override
    public Object getValue(BaseColumnModel model) {
        return rowValue(model);
    }

    @Override
    public RowHolder createHolder(View rowView) {
        return new TextHolder(rowView, rowType(), textViewId());
    }

    /** The cell of an order column: its text view shows the column's text of the bound row. */
    public class TextHolder extends RowHolder {
        private final TextView m_textView;
        public final int rowType;

        public TextHolder(View view, int rowType, int textViewId) {
            super(view);
            this.rowType = rowType;
            View found = view.findViewById(textViewId);
            m_textView = found instanceof TextView ? (TextView) found : (view instanceof TextView ? (TextView) view : null);
            if (m_textView != null && rowType == ColumnStyle.NUMBER.ordinal()) {
                m_textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }
        }

        public TextView textView() {
            return m_textView;
        }

        @Override
        public void bind(BaseColumnModel model) {
            refresh(model);
            super.bind(model);
        }

        /** Shows the column's text of the row. */
        public void refresh(BaseColumnModel model) {
            if (m_textView != null) {
                Object value = rowValue(model);
                m_textView.setText(value != null ? value.toString() : "");
            }
        }
    }
}
