/*
 * Shows a record's last NBBO value in a right-gravity, non-editable column that inflates its own
 * last_nbbo_cell layout. The column lists two fields, LAST_NBBO and LAST_NBBO_EC, while getRawText
 * reads only getLastNbbo. Its holder is an NbboTextColumn whose computeValue calls the column's
 * getRawText. Its formatValue sets the returned string as the item description.
 */
package cylerel.shared.ui.table;

import fields.FieldIds;

import android.view.Gravity;
import android.view.View;

import control.ContractInfo;
import control.Record;

import cylerel.shared.util.BaseUIUtil;

import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public class LastNbboColumn extends BaseTableColumn {
    public LastNbboColumn(int width) {
        super("q.lst.nbbo.ec", width, Gravity.RIGHT, ViewIds.right_value,
            new String[] { ResourceStrings.getString(StringIds.last_nbbo_label)});
    }

    public static TableColumn create() {
        // Passes null as the alignment instead of an Alignment value.
        return TableColumn.of(new LastNbboColumn(DEFAULT_WIDTH), null);
    }

    @Override
    public boolean isEditable() {
        // Always false, whatever the row.
        return false;
    }

    @Override
    public String getHeaderText() {
        return ResourceStrings.getString(StringIds.last_nbbo_header);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { FieldIds.LAST_NBBO, FieldIds.LAST_NBBO_EC };
    }

    @Override
    public String getRawText(ContractInfo contractInfo) {
        // Requires a Record; other contract info types throw ClassCastException here.
        return ((Record) contractInfo).getLastNbbo();
    }

    @Override
    public int getLayoutResId() { return LayoutIds.last_nbbo_cell; }

    @Override
    public RowHolder createHolder(View item) {
        final int resId = getViewId();

        return new NbboTextColumn(item, resId, getGravity()) {
            @Override
            public String formatValue(ContractInfo contractInfo) {
                // Whatever the base class produces is both returned and set as the description
                // under LAST_NBBO_COLUMN.
                String s = super.formatValue(contractInfo);
                BaseUIUtil.setDescription(item, s, "LAST_NBBO_COLUMN");
                return s;
            }

            @Override
            public String computeValue(ContractInfo contractInfo) {
                // Keeps the holder's value source tied to the column's getRawText.
                return LastNbboColumn.this.getRawText(contractInfo);
            }
        };
    }
}
