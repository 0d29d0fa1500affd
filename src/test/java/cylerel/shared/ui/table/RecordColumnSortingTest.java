/*
 * Builds quote rows whose records carry only a high price and checks that selecting the high
 * column in a TableSortingModel sorts them by that value, then reverses the order when the same
 * column is selected again. Each row is a BaseRecordModel wrapping a Record keyed by the same
 * conidEx string, and highs reads the values back in the order the sorting model returns.
 */
package cylerel.shared.ui.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import conid.ConidKey;
import control.Record;
import fields.FieldIds;
import model.BaseRecordModel;
import sorting.TableSortingModel;
import strings.ResourceStrings;

/** A quote table sorted by a market-data column orders its rows by their records' values. */
@RunWith(RobolectricTestRunner.class)
public class RecordColumnSortingTest {

    @Before
    public void setUp() {
        // Before each test ResourceStrings is given the Robolectric application, so any code
        // reached from the column or the sorting model that reads it finds it set up.
        ResourceStrings.init(RuntimeEnvironment.getApplication());
    }

    private static BaseRecordModel row(String conidEx, String high) {
        Record record = new Record(conidEx);
        record.setValue(FieldIds.HIGH, high);
        // An anonymous subclass with no overrides; the row's key is a ConidKey built from the same
        // conidEx as its record.
        BaseRecordModel row = new BaseRecordModel(new ConidKey(conidEx)) { };
        row.setRecord(record);
        return row;
    }

    private static List<String> highs(List rows) {
        List<String> out = new ArrayList<>();
        for (Object r : rows) {
            out.add(((Record) ((BaseRecordModel) r).record()).getHigh());
        }
        return out;
    }

    @Test
    public void highColumnSortsRowsByTheirRecordsHigh() {
        TableColumn high = HighColumn.createHighColumn();
        TableSortingModel sorting = new TableSortingModel(null, null);
        // Text order and numeric order differ for these values: as strings "1,020.00" would come
        // first, but the asserted ascending order is 12.25, 190.50, 1,020.00, so the comparison
        // reads the thousands separator as part of a number.
        List<BaseRecordModel> rows = Arrays.asList(row("1@A", "190.50"), row("2@A", "12.25"), row("3@A", "1,020.00"));

        sorting.onColumnSelected(high);
        assertEquals(Arrays.asList("12.25", "190.50", "1,020.00"), highs(sorting.sortRows(rows)));

        // A second selection of the same column flips the direction to descending.
        sorting.onColumnSelected(high);
        assertEquals(Arrays.asList("1,020.00", "190.50", "12.25"), highs(sorting.sortRows(rows)));
    }
}
