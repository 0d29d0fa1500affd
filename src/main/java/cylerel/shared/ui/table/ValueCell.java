package cylerel.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import control.ContractInfo;
import model.BaseRecordModel;
import model.TableRow;

/**
 * Cell that shows one value of the row's contract record in a text view of the row, formatted
 * by formatValue. Group header rows show no value. The text colour comes from getColumnWidth
 * (the current colour unless a subclass gives one), and a click action, when the cell has one,
 * runs on taps on the value.
 */
public abstract class ValueCell extends RowHolder {
    private final int m_valueId;
    private final TextView m_valueView;
    private TableRow m_row;

    public ValueCell(View rowView, int valueId, int numLines) {
        super(rowView);
        m_valueId = valueId;
        View value = valueId > 0 && rowView != null ? rowView.findViewById(valueId) : null;
        m_valueView = value instanceof TextView ? (TextView) value : null;
        if (m_valueView != null) {
            if (numLines > 0) {
                m_valueView.setMaxLines(numLines);
            }
            final Runnable action = createClickAction();
            if (action != null) {
                m_valueView.setOnClickListener(v -> action.run());
            }
        }
    }

    public abstract String formatValue(ContractInfo ci);

    public TextView getValueView() {
        return m_valueView;
    }

    /**
     * The row last bound.
     */
    public TableRow getRow() {
        return m_row;
    }

    public ContractInfo getRecord(TableRow row) {
        return BaseTableColumn.contractOf(row);
    }

    /**
     * The data a row's value comes from: its contract record.
     */
    public ContractInfo getRowData(TableRow row) {
        return getRecord(row);
    }

    /**
     * Identifies the kind of value the cell shows: its value view.
     */
    public int getColumnType() {
        return m_valueId;
    }

    /**
     * A value the row gives this cell in place of the computed one; Integer.MAX_VALUE for none.
     */
    public int getOverrideValue(TableRow row) {
        return Integer.MAX_VALUE;
    }

    public int getRowHeight(TableRow row, int defaultHeight) {
        return defaultHeight;
    }

    /**
     * Text colour of the value for the row.
     */
    public int getColumnWidth(TableRow row) {
        return m_valueView != null ? m_valueView.getCurrentTextColor() : 0;
    }

    @Override
    public void bindView(TableRow row) {
        m_row = row;
        if (m_valueView == null) {
            return;
        }
        if (row.isGroupHeader()) {
            m_valueView.setText("");
            return;
        }
        ContractInfo ci = getRecord(row);
        String text = ci != null ? formatValue(ci) : null;
        m_valueView.setText(text != null ? text : "");
        m_valueView.setTextColor(getColumnWidth(row));
    }

    public boolean isSortable() {
        return false;
    }

    /**
     * Action for taps on the value, or null when taps go to the row.
     */
    public Runnable createClickAction() {
        return null;
    }

    public boolean canSelect(BaseRecordModel item) {
        return item != null && item.canEdit();
    }

    public boolean isExpandable() {
        return true;
    }

    public boolean isCollapsible() {
        return true;
    }
}
