/*
 * Base for columns that align to START, bind to start_value and are labeled with no_label; the
 * no-argument constructor passes the key "no" and 95.
 */
package cylerel.shared.ui.table;

import android.view.Gravity;

import resources.ViewIds;
import res.StringIds;

import strings.ResourceStrings;

public abstract class StartAlignedColumn extends TableColumn {
    public StartAlignedColumn() {
        this("no", 95);
    }

    public StartAlignedColumn(String emptyKey, int widthResId) {
        super(emptyKey, widthResId, Gravity.START, ViewIds.start_value, new String[] {
            ResourceStrings.getString(StringIds.no_label)});
    }
}
