package cylerel.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import control.ContractInfo;
import model.BaseColumnModel;

/**
 * Holder of a grouped cell at columnIndex of its table, whose text view shows textFor the row's
 * contract record.
 */
public abstract class BaseCellHolder extends RowHolder {
    private final TextView m_textView;
    private final int m_columnIndex;
    private final int m_defaultTextColor;

    public BaseCellHolder(View view, int textViewId, int columnIndex) {
        super(view);
        m_textView = view.findViewById(textViewId);
        m_columnIndex = columnIndex;
        m_defaultTextColor = m_textView != null ? m_textView.getCurrentTextColor() : 0;
    }

    /** A cell that is itself the text view, outside a grouped row. */
    public BaseCellHolder(View view) {
        super(view);
        m_textView = view instanceof TextView ? (TextView) view : null;
        m_columnIndex = -1;
        m_defaultTextColor = m_textView != null ? m_textView.getCurrentTextColor() : 0;
    }

    /** The text for the row's record; null leaves the cell's text to the subclass. */
    public String textFor(ContractInfo record) {
        return null;
    }

    public void setText(CharSequence text) {
        if (m_textView != null) {
            m_textView.setText(text);
        }
    }

    public void setTextColor(int color) {
        if (m_textView != null) {
            m_textView.setTextColor(color);
        }
    }

    /** The text colour the cell had when it was made. */
    public int getDefaultTextColor() {
        return m_defaultTextColor;
    }

    public TextView getTextView() {
        return m_textView;
    }

    public int getColumnIndex() {
        return m_columnIndex;
    }

    /**
     * The cell's text for the row: textFor its record, empty without one.
     */
    public String titleText(BaseColumnModel model) {
        ContractInfo record = BaseTableColumn.contractOf(model);
        return record != null ? textFor(record) : "";
    }

    /**
     * False for cells that only show a value; taps then go to the row.
     */
    public boolean isInteractive() {
        return true;
    }

    @Override
    public void bindRow(int position, BaseColumnModel model) {
        String text = titleText(model);
        if (m_textView != null) {
            if (text != null) {
                m_textView.setText(text);
            }
            m_textView.setClickable(isInteractive());
        }
        super.bindRow(position, model);
    }
}
