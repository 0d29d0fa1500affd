/*
 * Shows a record's unrealized PnL percentage in a right-gravity column. The constructor flag
 * chooses between the unrealized_pnl_perc_width and unrealized_pnl_perc_alt_width dimensions, and
 * create passes true with default alignment. The holder is a RecordTextColumn whose getRecordText
 * calls the column's getRawText and whose formatValue adds a description.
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

public class UnrealizedPnlPercColumn extends BaseTableColumn {
    /**
     * Both widths are read once when the class loads.
     */
    public static final int pnlPercTrueResId = ResourceStrings.getDimen(DimenIds.unrealized_pnl_perc_width);
    public static final int pnlPercFalseResId = ResourceStrings.getDimen(DimenIds.unrealized_pnl_perc_alt_width);

    public UnrealizedPnlPercColumn(boolean trueFalse) {
        super("q.urlzd.pnl.perc",
            trueFalse ? pnlPercTrueResId : pnlPercFalseResId, Gravity.RIGHT,
            ViewIds.unrealized_pnl_perc, new String[] {ResourceStrings.getString(StringIds.unrealized_pnl_perc_label)});
    }

    public static TableColumn create() {
        return TableColumn.of(new UnrealizedPnlPercColumn(true), Alignment.DEFAULT);
    }

    @Override
    public String getHeaderText() {
        return ResourceStrings.getString(StringIds.unrealized_pnl_perc_header);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.UNREALIZED_PNL_PERC};
    }

    @Override
    public String getRawText(ContractInfo contractInfo) {
        // Requires a Record; other contract info types throw ClassCastException.
        return ((Record) contractInfo).getUnrealizedPnlPerc();
    }

    @Override
    public RowHolder createHolder(View item) {
        final int viewId = getViewId();
        // A view id of zero or less falls back to unrealized_pnl_perc_value; for example, 0 binds
        // that view, and a positive id is used as it is.
        final int resId = viewId <= 0 ? ViewIds.unrealized_pnl_perc_value : viewId;
        return new RecordTextColumn(item, resId, getGravity()) {
            @Override
            public String formatValue(ContractInfo contractInfo) {
                String s = super.formatValue(contractInfo);
                // The description always goes to the unrealized_pnl_perc_value view found in the
                // item, whichever resId the holder bound.
                BaseUIUtil.setDescription(item.findViewById(ViewIds.unrealized_pnl_perc_value), s, "UNREALIZED_PNL_PERC_COLUMN");
                return s;
            }

            @Override
            public String getRecordText(Record record) {
                // Delegates so that the cell and the column read the same getter.
                return UnrealizedPnlPercColumn.this.getRawText(record);
            }
        };
    }
}
