package cylerel.shared.ui.table;

import model.BaseColumnModel;

/**
 * The text style of a row (RowStyleHelper's NORMAL / HIGHLIGHTED / GROUP).
 */
public final class RowTexts {

    private RowTexts() {
    }

    public static int getRowText(BaseColumnModel row) {
        return RowStyleHelper.getRowStyle(row);
    }
}
