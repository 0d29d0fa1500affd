package cylerel.shared.ui.table;

import android.view.View;

import control.ContractInfo;
import control.Record;

/**
 * Text cell for a value read from a Record, at least minWidth pixels wide. Other contract infos
 * show an empty value.
 */
public abstract class ValueTextCell extends PlainTextCell {

    public ValueTextCell(View item, int viewId, int minWidth) {
        super(item, viewId, 0);
        if (minWidth > 0) {
            getValueView().setMinWidth(minWidth);
        }
    }

    public abstract String getRecordText(Record record);

    @Override
    public String formatValue(ContractInfo contractInfo) {
        String value = contractInfo instanceof Record ? getRecordText((Record) contractInfo) : null;
        return value != null ? value : "";
    }
}
