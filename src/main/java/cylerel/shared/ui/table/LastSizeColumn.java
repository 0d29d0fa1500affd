/*
 * Shows a record's last size as plain right-gravity text at DEFAULT_WIDTH and lists only the
 * LAST_SIZE field. The cell's formatValue reads through the column's getRawText and sets the same
 * string as the item description under LAST_SIZE_COLUMN. create uses the default alignment.
 */
package cylerel.shared.ui.table;

import fields.FieldIds;

import android.view.Gravity;
import android.view.View;

import control.ContractInfo;
import control.Record;

import align.Alignment;

import cylerel.shared.util.BaseUIUtil;

import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public class LastSizeColumn extends BaseTableColumn {
    public LastSizeColumn(int width) {
        super("q.lst.sz", width, Gravity.RIGHT, ViewIds.right_value,
            new String[] { ResourceStrings.getString(StringIds.last_size_label)});
    }

    public static TableColumn create() {
        return TableColumn.of(new LastSizeColumn(DEFAULT_WIDTH), Alignment.DEFAULT);
    }

    @Override
    public String getHeaderText() {
        return ResourceStrings.getString(StringIds.last_size_header);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { FieldIds.LAST_SIZE };
    }

    @Override
    public String getRawText(ContractInfo contractInfo) {
        // The contract info must be a Record, or this cast throws ClassCastException.
        return ((Record) contractInfo).getLastSize();
    }

    @Override
    public RowHolder createHolder(View item) {
        final int resId = getViewId();

        return new PlainTextCell(item, resId, getGravity()) {
            // The holder holds no state of its own; every call reads the record again and updates
            // the description.
            @Override public String formatValue(ContractInfo contractInfo) {
                String s = LastSizeColumn.this.getRawText(contractInfo);
                BaseUIUtil.setDescription(item, s, "LAST_SIZE_COLUMN");
                return s;
            }
        };
    }
}
