/*
 * Builds live order rows from a BaseRequest holding only the fields each test gives, and formats
 * them through each column.
 */
package app.valredex;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cylerel.app.R;
import fields.AccountFields;
import messages.BaseRequest;
import orderlist.LiveOrderRow;
import orderlist.SeparatorRow;
import orders.OrderRecord2;
import orders.OrderTypeToken;
import strings.ResourceStrings;

/**
 * The live orders list's columns: the action column names the order's side, the order type column
 * prefers the subtype, then the type's display name, then the raw code; the last price cell of a
 * row without an order is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderColumnsTest {

    @Before
    public void setUp() {
        // The columns and the expected values both read their texts through ResourceStrings.
        ResourceStrings.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Every row has order id 7. A null argument leaves that field out, so missing side, type or
     * subtype can be tested.
     */
    private static LiveOrderRow row(Character side, String type, String subtype) {
        BaseRequest order = new BaseRequest("");
        order.addField(AccountFields.ORDER_ID.fromString("7"));
        if (side != null) order.addField(AccountFields.SIDE.fromString(side.toString()));
        if (type != null) order.addField(AccountFields.ORDER_TYPE.fromString(type));
        if (subtype != null) order.addField(AccountFields.ORDER_SUBTYPE.fromString(subtype));
        return new LiveOrderRow(new OrderRecord2(order), null);
    }

    @Test
    public void actionColumnShowsTheSide() {
        ActionColumn action = new ActionColumn();
        // Expected texts come from the app's own strings, so the test follows whatever those say.
        assertEquals(ResourceStrings.getString(R.string.SELL), action.formatValue(row('S', "LIMIT", null)));
        assertEquals(ResourceStrings.getString(R.string.BUY), action.formatValue(row('B', "LIMIT", null)));
        // A row with no side formats to an empty string.
        assertEquals("", action.formatValue(row(null, "LIMIT", null)));
    }

    @Test
    public void orderTypeColumnPrefersSubtypeThenDisplayName() {
        OrderTypeColumn type = new OrderTypeColumn();
        // The subtype wins even when the type has a display name.
        assertEquals("Bracket", type.formatValue(row('B', "LIMIT", "Bracket")));
        assertEquals(OrderTypeToken.LIMIT.getDisplayName(), type.formatValue(row('B', "LIMIT", null)));
        // A type code with no token falls back to the raw code.
        assertEquals("XYZ", type.formatValue(row('B', "XYZ", null)));
    }

    @Test
    public void lastPriceCellOfARowWithoutAnOrderIsEmpty() {
        LastPriceColumn last = new LastPriceColumn();
        TextView cell = new TextView(RuntimeEnvironment.getApplication());
        // The cell starts with text, so the check proves refresh clears it rather than leaving it
        // blank.
        cell.setText("410.20");
        // A SeparatorRow carries no order.
        new LastPriceColumnHolder(last, cell, last.rowType(), last.textViewId()).refresh(new SeparatorRow());
        assertEquals("", cell.getText().toString());
    }
}
