package cylerel.shared.ui.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the value each row of a table showed last (by row name), so that the next bind can
 * tell whether it changed.
 */
public class RowStateStore {
    private final Map<String, String> m_shown = new HashMap<>();

    /** Keeps value as the row's shown value; returns the one it showed before (null: none yet). */
    public String swap(String rowName, String value) {
        return m_shown.put(rowName, value);
    }
}
