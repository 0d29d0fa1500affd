package cylerel.shared.ui.table;

import model.BaseColumnModel;
import model.TableRow;

/**
 * Helpers on table rows.
 */
public final class TableRowUtils {

    private TableRowUtils() {
    }

    /**
     * 1 when the row is marked as just changed (highlighted), else 0.
     */
    public static int getChangeState(TableRow row) {
        return row instanceof BaseColumnModel && ((BaseColumnModel) row).isHighlighted() ? 1 : 0;
    }
}
