package sorting;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableEventListener;

import model.BaseColumnModel;
import model.TableRow;

/**
 * The sort state of a table: the column sorted by (clicked on its header: ascending, then
 * descending, then unsorted) and the rows in that order. Values compare as numbers when both
 * are numbers (grouping commas and signs allowed), a number before a non-number, else as text
 * ignoring case; empty values go last whichever the direction.
 */
public class TableSortingModel {
    private final Context m_context;
    private final TableEventListener m_listener;
    private final boolean m_leaveHoles;
    private TableColumn m_selectedColumn;
    private Boolean m_ascending;
    private List m_items = Collections.emptyList();

    /** The sort model of a table adapter (BaseTableAdapter is the listener). */
    public TableSortingModel(Context context, TableEventListener adapter) {
        this(context, adapter, false);
    }

    /**
     * @param leaveHoles keep special rows (rows no column gives a value) where they are instead of
     *                   sorting them to the end
     */
    public TableSortingModel(Context context, TableEventListener listener, boolean leaveHoles) {
        m_context = context;
        m_listener = listener;
        m_leaveHoles = leaveHoles;
        // a redraw sorts the shown rows again, so a changed sort rule (a subclass's sort()) takes effect
        if (listener instanceof android.widget.BaseAdapter) {
            ((android.widget.BaseAdapter) listener).registerDataSetObserver(new android.database.DataSetObserver() {
                @Override
                public void onChanged() {
                    sort(m_items);
                }
            });
        }
    }

    /** Sorts by the column in that direction; a null direction (or column) means unsorted. */
    public void setSortState(TableColumn column, Boolean ascending, boolean notify) {
        if (m_selectedColumn != null && m_selectedColumn != column) {
            m_selectedColumn.clearSort();
        }
        m_selectedColumn = ascending != null ? column : null;
        m_ascending = column != null ? ascending : null;
        if (column != null) {
            column.setSortAscending(m_ascending);
        }
        if (notify && m_listener != null) {
            m_listener.refreshHeader();
        }
    }

    public TableColumn getSelectedColumn() {
        return m_selectedColumn;
    }

    /** The index of the sorted column, -1 when unsorted. */
    public int getSelectedIndex() {
        return m_selectedColumn != null ? m_selectedColumn.columnIndex() : -1;
    }

    public boolean isSortEnabled() {
        return true;
    }

    public boolean isSortActive() {
        return isSortEnabled() && m_selectedColumn != null && m_ascending != null;
    }

    /** A header click: a new column sorts ascending; the same one goes descending, then unsorted. */
    public void onColumnSelected(TableColumn column) {
        Boolean next;
        if (column != m_selectedColumn || m_ascending == null) {
            next = Boolean.TRUE;
        } else if (m_ascending) {
            next = Boolean.FALSE;
        } else {
            next = null;
        }
        setSortState(column, next, true);
        if (m_listener != null) {
            m_listener.handleColumnAction(column, next, false, false);
        }
    }

    /** Makes the header cell sort its column when clicked, and marks the sorted one. */
    public void applyColumn(TextView header, TableColumn column) {
        if (header == null || column == null) {
            return;
        }
        header.setSelected(column == m_selectedColumn && m_ascending != null);
        if (column.isSortable()) {
            header.setOnClickListener(v -> onColumnSelected(column));
        }
    }

    /** The rows in the current sort order (a new list). */
    public List sortRows(List rows) {
        return sortAndFilter(rows);
    }

    public List sortRowsByState(List rows) {
        return sortAndFilter(rows);
    }

    /** Sorts the rows with the comparator; returns them. */
    public List sortRows(List rows, BaseComparator sorter) {
        rows.sort(sorter);
        m_items = rows;
        return rows;
    }

    public List sortAndFilter(List currentRows) {
        List rows = currentRows != null ? new ArrayList(currentRows) : new ArrayList();
        List result = sort(rows);
        m_items = result;
        return result;
    }

    /** Sorts the list in place by the selected column; returns it. */
    @SuppressWarnings("unchecked")
    public <T> List<T> sort(List<T> rows) {
        if (!isSortActive()) {
            return rows;
        }
        final int col = getSelectedIndex();
        if (m_leaveHoles) {
            // rows the column has no value for keep their places; the others are sorted among
            // the places they take
            List<Integer> places = new ArrayList<>();
            List<BaseColumnModel> valued = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                BaseColumnModel row = (BaseColumnModel) rows.get(i);
                if (valueOf(row) != null) {
                    places.add(i);
                    valued.add(row);
                }
            }
            valued.sort((l, r) -> compare(col, l, r));
            for (int i = 0; i < places.size(); i++) {
                rows.set(places.get(i), (T) valued.get(i));
            }
            return rows;
        }
        BaseComparator stable = new BaseComparator();
        stable.setRows(rows);
        rows.sort((l, r) -> {
            int c = compare(col, (BaseColumnModel) l, (BaseColumnModel) r);
            return c != 0 ? c : stable.compare((TableRow) asRow(l), (TableRow) asRow(r));
        });
        return rows;
    }

    private static Object asRow(Object row) {
        return row instanceof TableRow ? row : null;
    }

    /** Compares two rows by the sorted column in the current direction; empty values last. */
    public int compare(int col, BaseColumnModel l, BaseColumnModel r) {
        if (m_selectedColumn == null || col != getSelectedIndex()) {
            return 0;
        }
        String a = valueOf(l);
        String b = valueOf(r);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        Double x = number(a);
        Double y = number(b);
        int c = x != null && y != null ? Double.compare(x, y)
                : x != null ? -1 : y != null ? 1 : a.compareToIgnoreCase(b);
        return Boolean.FALSE.equals(m_ascending) ? -c : c;
    }

    private String valueOf(BaseColumnModel row) {
        Object v = row != null && m_selectedColumn != null ? m_selectedColumn.getValue(row) : null;
        String s = v != null ? v.toString().trim() : null;
        return s == null || s.isEmpty() ? null : s;
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s.replace(",", "").replace("+", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The rows as last sorted. */
    public List getItems() {
        return m_items;
    }

    /** The row fields (tags) the current sort needs; sorting by a table column needs none beyond the columns. */
    public java.util.Set<Object> requiredTags() {
        return new java.util.HashSet<>();
    }
}
