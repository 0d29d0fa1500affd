/*
 * Checks the TableLayouts store and TableColumn settings. Layouts persisted by id serialize to one
 * string, and load rebuilds them by looking up column ids among the columns registered with
 * TableColumn.register, so a restored layout holds the very same column objects. The store is a
 * shared instance, and clear resets it after each test so that entries don't carry into the next
 * one. Other tests cover named layout lookups, layout versions, how one width number becomes a
 * percent or fixed pixels, alignment overriding gravity, and the NBBO bid column's settings.
 */
package cylerel.shared.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.Gravity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import align.Alignment;

/** Saved table layouts come back with their registered columns; column widths and alignment. */
@RunWith(RobolectricTestRunner.class)
public class TableLayoutsTest {

    @After
    public void clear() {
        TableLayouts.reset();
    }

    @Test
    public void savedLayoutIsRebuiltFromRegisteredColumns() {
        TableColumn bid = new TableColumn("t.bid", 20);
        TableColumn ask = new TableColumn("t.ask", 20);
        // load can find the columns again by id only because both are registered here. The layout
        // lists ask before bid so that the test can check the order is kept.
        TableColumn.register(bid);
        TableColumn.register(ask);
        TableLayout layout = new TableLayout("quotes.t", TableLayout.LayoutType.QUOTES, Arrays.asList(ask, bid));
        layout.persistLayout();

        String saved = TableLayouts.getInstance().serialize();
        // Reset empties the shared store, so the null check proves that the later get is answered
        // by load and not by the earlier persist.
        TableLayouts.reset();
        assertNull(TableLayouts.getInstance().get("quotes.t"));
        TableLayouts.load(saved);

        TableLayout restored = TableLayouts.getInstance().get("quotes.t");
        assertEquals(TableLayout.LayoutType.QUOTES, restored.getLayoutType());
        assertSame(ask, restored.getColumns().get(0));
        assertSame(bid, restored.getColumns().get(1));
        // columnIndex counts from zero: bid, second in the restored list, reports 1.
        assertEquals(1, bid.columnIndex());
    }

    @Test
    public void malformedEntriesAreSkipped() {
        TableColumn.register(new TableColumn("t.last", 20));
        // Entries are separated by ';' and fields by '|'. The "broken" entry has only its id and
        // is dropped. "ok|q|t.last" has the same three-field form as the underlying.STK entry
        // below and loads with its one column.
        TableLayouts.load("broken;|q|t.last;ok|q|t.last");
        assertNull(TableLayouts.getInstance().get("broken"));
        assertEquals(1, TableLayouts.getInstance().get("ok").getColumns().size());
    }

    @Test
    public void namedLayoutsAreTheSavedOnesElseEmpty() {
        // underlyingLayout for STK is null while nothing is loaded. After an entry with id
        // "underlying.STK" is loaded, it returns that layout.
        assertEquals("orders", TableLayoutRegistry.liveOrdersLayout().getLayoutId());
        assertNull(TableColumns.underlyingLayout("STK"));
        TableColumn.register(new TableColumn("t.vol", 20));
        TableLayouts.load("underlying.STK|q|t.vol");
        assertEquals("t.vol", TableColumns.underlyingLayout("STK").getColumns().get(0).getColumnId());
    }

    @Test
    public void changingColumnsGivesANewVersion() {
        TableLayout layout = new TableLayout(Arrays.asList(new TableColumn("a", 50)));
        // Only inequality is asserted, so the test holds whatever numbering setColumns uses for
        // the new version.
        int version = layout.getVersion();
        layout.setColumns(Arrays.asList(new TableColumn("b", 50)));
        assertNotEquals(version, layout.getVersion());
    }

    @Test
    public void widthIsPercentUpTo100ElseFixedPixels() {
        // A width of 30 gives 30 percent and no fixed width. A width of 240 gives a fixed width of
        // 240 pixels and 0 percent. Integer.MAX_VALUE gives a fixed width of 0.
        assertEquals(30, new TableColumn("p", 30).getWidthPercent());
        assertEquals(0, new TableColumn("p", 30).getFixedWidth());
        assertEquals(0, new TableColumn("f", 240).getWidthPercent());
        assertEquals(240, new TableColumn("f", 240).getFixedWidth());
        assertEquals(0, new TableColumn("n", Integer.MAX_VALUE).getFixedWidth());
    }

    @Test
    public void alternateAlignmentMirrorsGravity() {
        // The constructor's gravity is END with CENTER_VERTICAL. setAlignment replaces only the
        // horizontal part, ALTERNATE giving START and LEFT giving LEFT, while CENTER_VERTICAL
        // stays.
        TableColumn c = new TableColumn("k", 20, Gravity.END | Gravity.CENTER_VERTICAL, -1, "K");
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, c.getGravity());
        c.setAlignment(Alignment.ALTERNATE);
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, c.getGravity());
        c.setAlignment(Alignment.LEFT);
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, c.getGravity());
    }

    @Test
    public void nbboBidColumnHasItsOwnCellAndNoMinimumWidth() {
        TableColumn bid = BidNbboColumn.createBidNbboColumn();
        assertEquals(0, bid.getMinWidth());
        assertEquals(cylerel.app.R.layout.nbbocolumn, bid.getLayoutRes());
    }
}
