package cylerel.shared.ui.table;

import model.BaseColumnModel;
import model.TableRow;

/**
 * The style a row's cells are drawn in.
 */
public final class RowStyleHelper {
    public static final int NORMAL = 0;
    public static final int HIGHLIGHTED = 1;
    public static final int GROUP = 2;

    private RowStyleHelper() {
    }

    /**
     * GROUP for group header rows, HIGHLIGHTED for highlighted rows, else NORMAL.
     */
    public static int getRowStyle(BaseColumnModel row) {
        if (row instanceof TableRow && ((TableRow) row).isGroupHeader()) {
            return GROUP;
        }
        return row != null && row.isHighlighted() ? HIGHLIGHTED : NORMAL;
    }
}
