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

    public BaseCellHolder(View view, int textViewId, int columnIndex) {
        super(view);
        m_textView = view.findViewById(textViewId);
        m_columnIndex = columnIndex;
    }

    public abstract String textFor(ContractInfo record);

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
        if (m_textView != null) {
            m_textView.setText(titleText(model));
            m_textView.setClickable(isInteractive());
        }
        super.bindRow(position, model);
    }
}
