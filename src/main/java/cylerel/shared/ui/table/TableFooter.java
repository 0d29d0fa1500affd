package cylerel.shared.ui.table;

import android.view.View;

/**
 * The footer of a table: a view shown under the table's last row.
 */
public class TableFooter {
    private final View m_view;

    public TableFooter(View view) {
        m_view = view;
    }

    public View getView() {
        return m_view;
    }
}
