package cylerel.shared.ui.table;

import android.view.View;

import control.ContractInfo;
import model.BaseColumnModel;
import model.BaseRecordModel;

/**
 * A column that shows fields of the row's contract record. Subclasses name the fields
 * (fieldIds / getFieldIds) and the text (recordValue / getRawText); by default the text is the
 * record's value of the first field.
 */
public class BaseTableColumn extends TableColumn implements DataColumn {

    public BaseTableColumn(int width, int gravity, int viewId, String... headerTexts) {
        super(width, gravity, viewId, headerTexts);
    }

    public BaseTableColumn(String key, int width, int gravity, int viewId, String... headerTexts) {
        super(key, width, gravity, viewId, headerTexts);
    }

    /**
     * The contract record of a row model, or null when the row has none.
     */
    public static ContractInfo contractOf(Object model) {
        return model instanceof BaseColumnModel ? ((BaseColumnModel) model).record() : null;
    }

    @Override
    public Integer[] getFieldIds() {
        return fieldIds();
    }

    public Integer[] fieldIds() {
        return super.getFieldIds();
    }

    public String getRawText(ContractInfo contractInfo) {
        return recordValue(contractInfo);
    }

    public String recordValue(ContractInfo contractInfo) {
        Integer[] ids = getColumnIds();
        return contractInfo != null && ids.length > 0 ? contractInfo.getString(ids[0]) : null;
    }

    public String getTextValue(ContractInfo contractInfo) {
        return getRawText(contractInfo);
    }

    /** The row's value in this column (what the table sorts by): the text of its record. */
    @Override
    public Object getValue(BaseColumnModel model) {
        ContractInfo record = contractOf(model);
        return record != null ? getTextValue(record) : super.getValue(model);
    }

    public ContractInfo getRecord(Object row) {
        return contractOf(row);
    }

    /**
     * The default cell shows the raw text in the column's view.
     */
    @Override
    public RowHolder createRowHolder(View view) {
        return new PlainTextCell(view, getViewId(), getGravity()) {
            @Override
            public String formatValue(ContractInfo contractInfo) {
                return getRawText(contractInfo);
            }
        };
    }
}
