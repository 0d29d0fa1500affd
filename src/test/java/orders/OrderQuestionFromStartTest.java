package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.contract.ConidExchange;
import app.login.FromStart;
import app.login.FromStartServerTest;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.chart.ChartTraderLinePriceType;
import filter.SymbolFilter;

/**
 * From the start: demo's ticket transmits an AAPL buy worth more than half of DU100001's cash (100,000 USD); the
 * server does not place it at once but asks whether to transmit it (an order question in its 35=d reply). The ticket
 * shows the question; Yes answers with 35=oq and the server places the order, No leaves it unplaced.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderQuestionFromStartTest extends FromStartServerTest {
    @Test
    public void yesToTheLargeOrderQuestionPlacesTheOrder() throws Exception {
        Dialog question = transmitLargeOrder();
        FromStart.tapInDialog(question, "Yes");
        // the answer's reply is the order's result: the ticket tells the user the order went out for the account
        waitFor("the submitted notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("DU100001"));
        OrderRecord2 placed = waitForAaplOrderOf(300);
        assertEquals(Character.valueOf('B'), placed.getSide());
    }

    @Test
    public void noToTheLargeOrderQuestionLeavesItUnplaced() throws Exception {
        Dialog question = transmitLargeOrder();
        FromStart.tapInDialog(question, "No");
        // the server's refusal is shown to the user
        waitFor("a dialog saying the order was not transmitted", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d != question && d.isShowing() && FromStart.shownTexts(d).toString().contains("The order was not transmitted")) {
                    return true;
                }
            }
            return false;
        });
        // the account's live orders hold no AAPL order of 300 (only the server's own orders of its data)
        LiveOrdersStorage live = new LiveOrdersStorage("DU100001");
        live.subscribeByFilter("DU100001", null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live);
        waitFor("the live orders", () -> !live.getRecordMap().isEmpty());
        for (Object row : new java.util.ArrayList<>(live.getRecordMap().values())) {
            assertTrue("an AAPL order was placed", !(row instanceof OrderRecord2) || !"265598".equals(
                    String.valueOf((Object) fields.AccountFields.CONID.getValue(((OrderRecord2) row).getSource()))));
        }
    }

    /**
     * Main screen -> AAPL buy ticket (as the app opens it) -> 300 at a limit of 180 (54,000 USD) -> preview and
     * transmit slides -> the server's question shown; returns its dialog.
     */
    private static Dialog transmitLargeOrder() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        ConidKey aapl = new ConidKey.Builder(new ConidExchange("265598@SMART")).symbol("AAPL").secType("STK").build();
        Intent intent = BaseOrderEditFragment.getStartIntent(main, null, null, new ContractDetailsData(aapl), 'B', null, null, null);
        main.startActivity(intent);
        OrderEditActivity ticket = FromStart.open(main, OrderEditActivity.class);
        OrderEditFragment fragment = ticket.fragment();
        waitFor("the ticket's order rules", () -> fragment.getSubscription() != null && fragment.getSubscription().orderRules() != null);
        fragment.setOrderSize(300);
        fragment.setPrice(ChartTraderLinePriceType.limit, 180);
        View slider = ticket.findViewById(R.id.SliderTransmit);
        TicketFromStart.transmit(fragment, slider);
        Dialog question = waitFor("the server's question shown", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && FromStart.shownTexts(d).contains("Large order")) {
                    return d;
                }
            }
            return null;
        });
        List<String> texts = FromStart.shownTexts(question);
        assertTrue(texts.toString(), texts.toString().contains("This order is worth 54000 USD, more than half of the cash of account DU100001"));
        assertTrue(texts.toString(), texts.toString().contains("Do you want to transmit it?"));
        return question;
    }

    private static OrderRecord2 waitForAaplOrderOf(double size) throws Exception {
        LiveOrdersStorage[] live = new LiveOrdersStorage[1];
        long[] asked = new long[1];
        return waitFor("the AAPL order of " + size + " in the live orders", () -> {
            if (live[0] == null || System.currentTimeMillis() - asked[0] > 2000) {
                live[0] = new LiveOrdersStorage("DU100001");
                live[0].subscribeByFilter("DU100001", null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live[0]);
                asked[0] = System.currentTimeMillis();
            }
            for (Object row : new java.util.ArrayList<>(live[0].getRecordMap().values())) {
                if (row instanceof OrderRecord2 && "265598".equals(String.valueOf((Object) fields.AccountFields.CONID.getValue(((OrderRecord2) row).getSource())))
                        && ((OrderRecord2) row).getSize().doubleValue() == size) {
                    return (OrderRecord2) row;
                }
            }
            return null;
        });
    }
}
