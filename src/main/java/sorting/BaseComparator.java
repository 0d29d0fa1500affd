package sorting;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import model.TableRow;

/**
 * Row comparator of a table sort. By itself it keeps the rows in the order they were given
 * ({@link #setRows}); sorts override compare and fall back to it for rows they rank equal.
 */
public class BaseComparator implements Comparator<TableRow> {
    private final Map<Object, Integer> m_positions = new IdentityHashMap<>();

    /** The rows in their current order, which the base comparison keeps. */
    public void setRows(List rows) {
        m_positions.clear();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                m_positions.put(rows.get(i), i);
            }
        }
    }

    @Override
    public int compare(TableRow l, TableRow r) {
        return Integer.compare(position(l), position(r));
    }

    private int position(TableRow row) {
        Integer p = m_positions.get(row);
        return p != null ? p : Integer.MAX_VALUE;
    }
}
