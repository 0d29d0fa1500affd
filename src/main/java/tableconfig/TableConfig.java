package tableconfig;

import cylerel.shared.ui.table.TableLayout;

import java.util.List;

/**
 * The column layout of a table with an "active" switch: only an active table saves its layout as
 * the user's layout of its kind (a secondary table, e.g. an order's child orders, shows the same
 * columns without overwriting the saved ones).
 */
public class TableConfig extends TableLayout {
    private boolean m_active = true;

    public TableConfig(String layoutId, TableLayout.LayoutType layoutType, List columns) {
        super(layoutId, layoutType, columns);
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        m_active = active;
    }

    @Override
    public void persistLayout() {
        if (m_active) {
            super.persistLayout();
        }
    }

    /** The orders table's layout: the user's saved order columns (TableLayoutProvider), active. */
    public static TableConfig defaultConfig() {
        TableLayout layout = cylerel.shared.ui.table.TableLayoutProvider.defaultLayout();
        return new TableConfig(cylerel.shared.ui.table.TableLayoutProvider.LAYOUT_ID, TableLayout.LayoutType.ORDERS, layout.getColumns());
    }
}
