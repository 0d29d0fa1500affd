package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.chart.ChartTraderLinePriceType;

/**
 * The ticket's order type and time in force rows (first-commit OrderTypeDropDown and RegularTifDropDown), which list
 * what the order rules offer: a stop order with its stop price, and a limit order good till cancelled, are placed as
 * such; after the send the ticket shows a stop, market or working limit order as the server holds it.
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
        // the ticket then shows the order the server holds
        waitForSent(ticket);
        waitForRow(ticket, R.string.ORDER_TYPE, "STP");
        waitForRow(ticket, R.string.STOP_PRICE, "250.0");
    }

    @Test
    public void aWorkingOrderIsCancelledFromTheTicketAfterTheSend() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        fragment.setOrderSize(4);
        // a limit below AAPL's price (near 189.50): it works
        fragment.setPrice(ChartTraderLinePriceType.limit, 150);
        transmit(fragment, ticket.findViewById(R.id.SliderTransmit));
        waitForSent(ticket);
        // the answered send no longer reads Submitting; the ticket shows the order's limit and offers its cancel
        waitForRow(ticket, R.string.LIMIT_PRICE, "150.00");
        waitFor("no Submitting", () -> !FromStart.shownTexts(ticket).contains(ticket.getString(R.string.SUBMITTING)));
        slide(ticket.findViewById(R.id.SliderCancel));
        OrderTicketTest.confirm();
        OrderTicketTest.waitForLiveOrder("the server's order cancelled", "265598", o -> "Cancelled".equals(String.valueOf((Object) fields.AccountFields.ORDER_STATUS.getValue(o.getSource()))));
    }

    @Test
    public void aMarketOrderShowsOnTheTicketAfterTheSend() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        fragment.setOrderSize(5);
        choose(ticket, R.id.order_type_row, OrderTypeToken.MARKET.getDisplayName());
        transmit(fragment, ticket.findViewById(R.id.SliderTransmit));
        waitForSent(ticket);
        // the ticket shows the order the server holds: a market order, filled at once, so neither sent, modified nor cancelled again
        waitForRow(ticket, R.string.ORDER_TYPE, "MKT");
        waitFor("no transmit, modify nor cancel slider", () -> !ticket.findViewById(R.id.SliderTransmit).isShown()
                && !ticket.findViewById(R.id.SliderTransmitModify).isShown() && !ticket.findViewById(R.id.SliderCancel).isShown());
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

    /** The ticket told the user the order went out. */
    private static void waitForSent(OrderEditActivity ticket) throws Exception {
        waitFor("the submitted notice", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("DU100001"));
    }

    /** Waits until the ticket shows that value right after the row's label. */
    private static void waitForRow(OrderEditActivity ticket, int label, String value) throws Exception {
        waitFor(ticket.getString(label) + " " + value + " on the ticket", () -> {
            java.util.List<String> texts = FromStart.shownTexts(ticket);
            int at = texts.indexOf(ticket.getString(label));
            return at >= 0 && at + 1 < texts.size() && value.equals(texts.get(at + 1));
        });
    }
}
