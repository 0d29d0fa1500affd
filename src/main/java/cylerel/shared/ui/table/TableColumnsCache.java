package cylerel.shared.ui.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns the server offers per table type (column chooser), kept for the session; cleared
 * on logout.
 */
public final class TableColumnsCache {

    private static final Map<String, List<TableColumn>> s_columns = new HashMap<>();

    private TableColumnsCache() {
    }

    public static synchronized void put(String tableType, List<TableColumn> columns) {
        s_columns.put(tableType, new ArrayList<>(columns));
    }

    /**
     * The cached columns of the table type, or null when none were cached.
     */
    public static synchronized List<TableColumn> get(String tableType) {
        List<TableColumn> columns = s_columns.get(tableType);
        return columns != null ? new ArrayList<>(columns) : null;
    }

    public static synchronized void clear() {
        s_columns.clear();
    }
}
