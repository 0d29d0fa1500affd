/*
 * Shows a record's dividend date as right-gravity text in a table column. It follows the same
 * pattern as the amount column: one field id, DIVIDEND_DATE, a Record cast in getRawText, and a
 * ValueTextCell that reads through getRawText. Every formatted value is also set as the item
 * description with the tag DIV_DATE_COLUMN. create uses Alignment.DEFAULT.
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

public class DividendDateColumn extends BaseTableColumn {
    /**
     * Loaded once per class; shared by the constructor and each holder, so changing the dimension
     * changes both.
     */
    public static final int dateWidthRes = ResourceStrings.getDimen(DimenIds.dividend_date_width);

    public DividendDateColumn() {
        super("q.dvdnd.date", dateWidthRes, Gravity.RIGHT,
            ViewIds.dividend_date, new String[] {ResourceStrings.getString(StringIds.dividend_date_label)});
    }

    public static TableColumn create() {
        return TableColumn.of(new DividendDateColumn(), Alignment.DEFAULT);
    }

    @Override
    public String getHeaderText() {
        return ResourceStrings.getString(StringIds.dividend_date_header);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {FieldIds.DIVIDEND_DATE};
    }

    @Override
    public String getRawText(ContractInfo contractInfo) {
        // A non-Record contract info makes this cast throw ClassCastException.
        return ((Record) contractInfo).getDividendDate();
    }

    @Override
    public RowHolder createHolder(View item) {
        return new ValueTextCell(item, getViewId(), dateWidthRes) {
            @Override
            public String formatValue(ContractInfo contractInfo) {
                String s = super.formatValue(contractInfo);
                // The description is refreshed on every format, so it follows the latest date
                // string.
                BaseUIUtil.setDescription(item, s, "DIV_DATE_COLUMN");
                return s;
            }

            @Override
            public String getRecordText(Record record) {
                // Routed through the outer column so a subclass overriding getRawText also changes
                // what this cell shows.
                return DividendDateColumn.this.getRawText(record);
            }
        };
    }
}
