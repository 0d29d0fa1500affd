package cylerel.shared.ui.table;

import android.view.View;

import model.BaseColumnModel;

/**
 * Marks a table's expanded (locked) row: its view is shown activated, every other row not.
 */
public class RowColorizer {

    public void colorize(View rowView, BaseColumnModel row) {
        if (rowView != null) {
            rowView.setActivated(row != null && row.isLocked());
        }
    }
}
