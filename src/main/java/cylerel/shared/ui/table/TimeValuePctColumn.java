/*
 * Shows a record's time-value percentage in a right-gravity column. The constructor flag chooses
 * between the pctTrueResId and pctFalseResId widths, and create passes true with ALTERNATE
 * alignment. The holder is a PlainTextCell that reads getTimeValuePct and sets the result as the
 * item description under TIME_VALUE_PCT_COLUMN.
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

public class TimeValuePctColumn extends BaseTableColumn {
    /**
     * Both widths are read once when the class loads.
     */
    public static final int pctTrueResId = ResourceStrings.getDimen(DimenIds.time_value_pct_width);
    public static final int pctFalseResId = ResourceStrings.getDimen(DimenIds.time_value_pct_width);

    public TimeValuePctColumn(boolean trueFalse) {
        super("q.time.val.pct",
            trueFalse ? pctTrueResId : pctFalseResId, Gravity.RIGHT,
            ViewIds.time_value_pct, new String[] {ResourceStrings.getString(StringIds.time_value_pct_label)});
    }

    public static TableColumn create() {
        return TableColumn.of(new TimeValuePctColumn(true), Alignment.ALTERNATE);
    }

    @Override
    public String getHeaderText() {
        return ResourceStrings.getString(StringIds.time_value_pct_header);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.TIME_VALUE_PCT};
    }

    @Override
    public String getRawText(ContractInfo contractInfo) {
        // Requires a Record; other types throw ClassCastException.
        return ((Record) contractInfo).getTimeValuePct();
    }

    @Override
    public RowHolder createHolder(View item) {
        final int viewId = getViewId();
        // A view id of zero or less falls back to time_value_pct_value; for example, a view id of
        // 0 binds to time_value_pct_value, and a positive id is used as it is.
        final int resId = viewId <= 0 ? ViewIds.time_value_pct_value : viewId;
        return new PlainTextCell(item, resId, getGravity()) {
            @Override
            public String formatValue(ContractInfo contractInfo) {
                // Reads the getter directly instead of calling getRawText, so a subclass override
                // of getRawText does not reach this cell.
                String s = ((Record) contractInfo).getTimeValuePct();
                BaseUIUtil.setDescription(item, s, "TIME_VALUE_PCT_COLUMN");
                return s;
            }
        };
    }
}
