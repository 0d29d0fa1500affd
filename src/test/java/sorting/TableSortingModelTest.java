/*
 * Exercises TableSortingModel with one text column over simple rows. Header clicks cycle through
 * ascending, descending and off; numeric text compares by value; empty values go to the end, or
 * keep their place in leave-holes mode. The listener records the value each click reports, so the
 * cycle can be checked as TRUE, FALSE, null.
 */
package sorting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableEventListener;
import model.BaseColumnModel;

/** Rows sort by the clicked column: numbers as numbers, empty values last, and back unsorted. */
public class TableSortingModelTest {

    static class Row extends BaseColumnModel {
        final String value;

        Row(String value) {
            this.value = value;
        }
    }

    /**
     * The column returns each row's raw text, so sorting sees exactly the strings the tests build.
     */
    private static final TableColumn COLUMN = new TableColumn("value", 10) {
        @Override
        public Object getValue(BaseColumnModel model) {
            return ((Row) model).value;
        }
    };

    private final List<Object> actions = new ArrayList<>();
    private final TableEventListener listener = new TableEventListener() {
        @Override public void refreshHeader() { }
        @Override public boolean isRowVisible(BaseColumnModel row) { return true; }
        // Records the sort direction each click reports: TRUE, FALSE, or null once sorting turns
        // off.
        @Override public boolean handleColumnAction(TableColumn column, Boolean value, boolean rowClick, boolean vertical) {
            actions.add(value);
            return true;
        }
    };

    private static List<String> values(List rows) {
        List<String> out = new ArrayList<>();
        for (Object r : rows) {
            out.add(((Row) r).value);
        }
        return out;
    }

    @Test
    public void headerClicksSortAscendingDescendingThenUnsorted() {
        TableSortingModel model = new TableSortingModel(null, listener);
        List<Row> rows = Arrays.asList(new Row("10"), new Row(""), new Row("1,000"), new Row("2"));

        model.onColumnSelected(COLUMN);
        assertSame(COLUMN, model.getSelectedColumn());
        // Ascending compares numbers, not text: "1,000" reads as 1000 and lands after 10, while
        // the empty value goes last.
        assertEquals(Arrays.asList("2", "10", "1,000", ""), values(model.sortRows(rows)));

        model.onColumnSelected(COLUMN);
        // Descending reverses the numbers, but the empty value still sorts last.
        assertEquals(Arrays.asList("1,000", "10", "2", ""), values(model.sortRows(rows)));

        model.onColumnSelected(COLUMN);
        assertFalse(model.isSortActive());
        assertNull(model.getSelectedColumn());
        // With sorting off, the rows come back in the order they were given.
        assertEquals(Arrays.asList("10", "", "1,000", "2"), values(model.sortRows(rows)));
        assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE, null), actions);
    }

    @Test
    public void numbersComeBeforeValuesWithAUnit() {
        TableSortingModel model = new TableSortingModel(null, listener);
        model.onColumnSelected(COLUMN);
        List<Row> rows = Arrays.asList(new Row("10K"), new Row("9"), new Row("100"));
        // As plain text, "10K" would sort first. Here the plain numbers 9 and 100 come first, and
        // the value with a unit follows them.
        assertEquals(Arrays.asList("9", "100", "10K"), values(model.sortRows(rows)));
    }

    @Test
    public void leaveHolesKeepsRowsWithoutValueInPlace() {
        TableSortingModel model = new TableSortingModel(null, listener, true);
        model.setSortState(COLUMN, Boolean.TRUE, false);
        assertTrue(model.isSortActive());
        List<Row> rows = Arrays.asList(new Row("b"), new Row(""), new Row("a"));
        // The empty row keeps its index 1, and the sorted "a" and "b" fill the places around it.
        assertEquals(Arrays.asList("a", "", "b"), values(model.sortRows(rows)));
    }
}
