/*
 * Shows a record's dividend amount as right-gravity text in a table column. The column asks for
 * the single DIVIDEND_AMOUNT field and reads it by casting the contract info to a Record. Its cell
 * holder is a ValueTextCell that takes its text from the same getRawText. Each value it formats is
 * also set as the item view's description, tagged DIV_AMOUNT_COLUMN. create wraps a new instance
 * with the default alignment.
 */
package cylerel.shared.ui.table;

import fields.FieldIds;

import android.view.Gravity;
import android.view.View;

import control.ContractInfo;
import control.Record;

import align.Alignment;

import cylerel.shared.util.BaseUIUtil;

import resources.DimenIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public class DividendAmountColumn extends BaseTableColumn {
    /**
     * Read once when the class loads; the same width goes to the base constructor and to every
     * ValueTextCell that createHolder builds.
     */
    public static final int amountWidthRes = ResourceStrings.getDimen(DimenIds.dividend_amount_width);

    public DividendAmountColumn() {
        super("q.dvdnd.amt", amountWidthRes, Gravity.RIGHT,
            ViewIds.dividend_amount, new String[] {ResourceStrings.getString(StringIds.dividend_amount_label)});
    }

    public static TableColumn create() {
        return TableColumn.of(new DividendAmountColumn(), Alignment.DEFAULT);
    }

    @Override
    public String getHeaderText() {
        return ResourceStrings.getString(StringIds.dividend_amount_header);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {FieldIds.DIVIDEND_AMOUNT};
    }

    @Override
    public String getRawText(ContractInfo contractInfo) {
        // The contract info must be a Record; any other type makes this cast throw
        // ClassCastException.
        return ((Record) contractInfo).getDividendAmount();
    }

    @Override
    public RowHolder createHolder(View item) {
        return new ValueTextCell(item, getViewId(), amountWidthRes) {
            @Override
            public String formatValue(ContractInfo contractInfo) {
                String s = super.formatValue(contractInfo);
                // The returned string and the description come from one call, so spoken and shown
                // text stay the same for this item.
                BaseUIUtil.setDescription(item, s, "DIV_AMOUNT_COLUMN");
                return s;
            }

            @Override
            public String getRecordText(Record record) {
                // Delegates to the outer column, so the cell and the column read the same getter.
                return DividendAmountColumn.this.getRawText(record);
            }
        };
    }
}
