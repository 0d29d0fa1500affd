package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.login.FromStart;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.chart.ChartTraderLinePriceType;
import cylerel.shared.activity.dalvarel.PriceWheelTextViewContainer;
import dalvarel.RecordWheelDialog;

/**
 * The ticket's limit price row (AlgoOrderField) after login: its picker opens the price wheel (RecordWheelDialog with
 * OrderPriceWheelController, AAPL's bid / ask / last above the wheel) with prices a tick apart; a price tapped on the
 * wheel shows in the row, and the order the transmit slider places is a live order at that limit. The wheel's market
 * choice (its action row) makes it a market order, which fills.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceWheelFromStartTest extends TicketFromStart {
    @Test
    public void priceTappedOnTheWheelIsTheOrdersLimit() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        // the wheel opens at the market (the bid of a buy), as a user sees it in the ticket
        waitFor("AAPL's bid and ask in the ticket", () -> !android.text.TextUtils.isEmpty(fragment.getRecordOrSnapshot().bid())
                && !android.text.TextUtils.isEmpty(fragment.getRecordOrSnapshot().ask()));

        Dialog wheel = openWheel(ticket);
        // a price a few ticks away from the one the wheel opened at
        List<PriceWheelTextViewContainer> items = new ArrayList<>();
        PriceWheelTextViewContainer item = waitFor("the wheel's prices", () -> {
            items.clear();
            collect(wheel.getWindow().getDecorView(), items);
            return items.size() > 4 && items.get(items.size() - 2).getTextView().getText().length() > 0 ? items.get(items.size() - 2) : null;
        });
        String picked = item.getTextView().getText().toString().trim();
        // the wheel opened at the market: its prices lie around AAPL's bid, a tick (0.01) apart
        double bid = Double.parseDouble(fragment.getRecordOrSnapshot().bid());
        assertTrue(picked + " near the bid " + bid, Math.abs(Double.parseDouble(picked) - bid) < 2);
        double next = Double.parseDouble(items.get(items.size() - 3).getTextView().getText().toString().trim());
        assertEquals(0.01, Math.abs(next - Double.parseDouble(picked)), 1e-9);
        FromStart.tap(item);

        waitFor("the wheel closed", () -> !wheel.isShowing());
        double price = Double.parseDouble(picked);
        waitFor(picked + " in the ticket's limit", () -> Double.valueOf(price).equals(fragment.dataHolder().limitPrice()));
        EditText field = ticket.findViewById(R.id.algoFieldView);
        assertEquals(price, Double.parseDouble(field.getText().toString()), 1e-9);

        View slider = ticket.findViewById(R.id.SliderTransmit);
        transmit(fragment, slider);
        waitFor("the submitted notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("DU100001"));
        OrderRecord2 placed = placedOrder("DU100001", "265598");
        assertEquals("LIMIT", placed.getOrderType());
        Object limit = fields.AccountFields.LIMIT_PRICE.getValue(placed.getSource());
        assertNotNull(limit);
        assertEquals(price, Double.parseDouble(String.valueOf(limit)), 1e-9);
    }

    @Test
    public void marketPickedOnTheWheelPlacesAMarketOrderThatFills() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        // a limit already given: the wheel's levels are relative to it
        ticket.fragment().setPrice(ChartTraderLinePriceType.limit, 150);
        waitFor("AAPL's bid in the ticket", () -> !android.text.TextUtils.isEmpty(ticket.fragment().getRecordOrSnapshot().bid()));
        Dialog wheel = openWheel(ticket);
        // its header shows AAPL's bid as a price, as the ticket shows it (not in the wheel's relative units)
        TextView bidText = wheel.findViewById(R.id.bid_text);
        waitFor("the header's bid near AAPL's", () -> bidText.isShown() && bidText.getText().toString().matches("[0-9.]+")
                && Math.abs(Double.parseDouble(bidText.getText().toString()) - Double.parseDouble(ticket.fragment().getRecordOrSnapshot().bid())) < 2);
        // the wheel's market choice makes the order a market order and closes the wheel
        TextView market = wheel.findViewById(R.id.action_row);
        assertEquals(ticket.getString(R.string.oe2MarketTitle), market.getText().toString());
        FromStart.tap(market);
        waitFor("the wheel closed", () -> !wheel.isShowing());

        transmit(ticket.fragment(), ticket.findViewById(R.id.SliderTransmit));
        OrderTicketTest.waitForLiveOrder("the market order filled", "265598", o -> "MARKET".equals(o.getOrderType())
                && "Filled".equals(String.valueOf((Object) fields.AccountFields.ORDER_STATUS.getValue(o.getSource()))));
    }

    /** The wheel's header shows the prices the ticket holds as it opens, before the next quote comes. */
    @Test
    public void wheelHeaderShowsTheTicketsPricesAtOnce() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        waitFor("AAPL's bid in the ticket", () -> !android.text.TextUtils.isEmpty(ticket.fragment().getRecordOrSnapshot().bid()));
        Dialog wheel = openWheel(ticket);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        TextView bidText = wheel.findViewById(R.id.bid_text);
        assertTrue(bidText.isShown() && bidText.getText().toString().matches("[0-9.]+"));
    }

    /** Taps the limit row's picker (shown with the ticket's rows) and waits for the price wheel. */
    private static Dialog openWheel(OrderEditActivity ticket) throws Exception {
        FromStart.tap(ticket.findViewById(R.id.algoDecrementLarge));
        return waitFor("the price wheel", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof RecordWheelDialog && d.isShowing() ? d : null;
        });
    }

    private static void collect(View view, List<PriceWheelTextViewContainer> found) {
        if (view instanceof PriceWheelTextViewContainer) {
            found.add((PriceWheelTextViewContainer) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
