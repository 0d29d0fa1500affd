package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.chart.ChartTraderLinePriceType;

/**
 * The ticket's order type and time in force rows (first-commit OrderTypeDropDown and RegularTifDropDown), which list
 * what the order rules offer: a stop order with its stop price, and a limit order good till cancelled, are placed as
 * such.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketOrderTypeFromStartTest extends TicketFromStart {
    @Test
    public void aStopOrderGoesOutWithItsStopPrice() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        fragment.setOrderSize(3);
        choose(ticket, R.id.order_type_row, OrderTypeToken.STOP.getDisplayName());
        waitFor("the stop price row shown", ticket.findViewById(R.id.stop_price_row)::isShown);
        // a buy stop above AAPL's price (near 189.50): it waits
        fragment.setPrice(ChartTraderLinePriceType.stop, 250);
        transmit(fragment, ticket.findViewById(R.id.SliderTransmit));
        OrderRecord2 placed = placedOrder("DU100001", "265598");
        assertEquals("STOP", placed.getOrderType());
        assertEquals(250, Double.parseDouble(String.valueOf((Object) fields.AccountFields.STOP_PRICE.getValue(placed.getSource()))), 1e-9);
    }

    @Test
    public void aLimitOrderGoesOutGoodTillCancelled() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        fragment.setOrderSize(3);
        fragment.setPrice(ChartTraderLinePriceType.limit, 150);
        choose(ticket, R.id.tif_row, TimeInForce.GTC.getDescription());
        transmit(fragment, ticket.findViewById(R.id.SliderTransmit));
        OrderRecord2 placed = placedOrder("DU100001", "265598");
        assertEquals("LIMIT", placed.getOrderType());
        assertEquals("GTC", placed.getTimeInForce());
    }
}
