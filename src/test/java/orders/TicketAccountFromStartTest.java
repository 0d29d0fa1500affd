package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.contract.ConidExchange;
import app.login.FromStart;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.account.AccountDialog;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.chart.ChartTraderLinePriceType;
import filter.SymbolFilter;
import stubs.broker.StubBrokerServer;

/**
 * The ticket's account row for a user with two accounts (demo: DU100001, DU100002): a tap on it opens the
 * account dialog (OrderParamItemAccount's OrderAccountSpinner) listing the accounts the order rules allow; the
 * account picked there is the ticket's, and the order placed goes to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketAccountFromStartTest {
    private StubBrokerServer server;
    private ActivityController<OrderEditActivity> built;

    @Before
    public void setUp() throws Exception {
        server = FromStart.server();
    }

    @After
    public void tearDown() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (built != null) {
            built.get().finish();
            built.pause().stop().destroy();
        }
        FromStart.stop(server);
    }

    @Test
    public void orderGoesToTheAccountChosenInTheTicket() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        ConidKey aapl = new ConidKey.Builder(new ConidExchange("265598@SMART")).symbol("AAPL").secType("STK").build();
        Intent intent = BaseOrderEditFragment.getStartIntent(main, null, null, new ContractDetailsData(aapl), 'B', null, null, null);
        built = Robolectric.buildActivity(OrderEditActivity.class, intent).setup();
        OrderEditActivity ticket = built.get();
        OrderEditFragment fragment = ticket.fragment();
        waitFor("the ticket's order rules", () -> fragment.getSubscription() != null && fragment.getSubscription().orderRules() != null);
        TextView account = ticket.findViewById(R.id.account_selector_value);
        waitFor("the default account shown", () -> "DU100001".contentEquals(account.getText()));

        // the user taps the account and picks the second one in the dialog
        account.performClick();
        AccountDialog dialog = waitFor("the account dialog", () -> ShadowDialog.getLatestDialog() instanceof AccountDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AccountDialog) ShadowDialog.getLatestDialog() : null);
        waitFor("both accounts listed", () -> FromStart.shownTexts(dialog).containsAll(java.util.Arrays.asList("DU100001", "DU100002")));
        FromStart.tapInDialog(dialog, "DU100002");
        waitFor("the dialog closed", () -> !dialog.isShowing());
        waitFor("the chosen account shown", () -> "DU100002".contentEquals(account.getText()));
        assertEquals("DU100002", fragment.dataHolder().getAccountModel().getId());

        fragment.setOrderSize(3);
        fragment.setPrice(ChartTraderLinePriceType.limit, 149.5);
        View slider = ticket.findViewById(R.id.SliderTransmit);
        slide(slider);
        waitFor("the preview shown", () -> fragment.dataHolder().isPreviewShown());
        slide(slider);

        waitFor("the submitted notice for the chosen account", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("DU100002"));
        LiveOrdersStorage live = new LiveOrdersStorage("DU100002");
        live.subscribeByFilter("DU100002", null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live);
        OrderRecord2 placed = waitFor("the order in DU100002's live orders", () -> {
            for (Object row : new java.util.ArrayList<>(live.getRecordMap().values())) {
                if (row instanceof OrderRecord2 && "265598".equals(String.valueOf((Object) fields.AccountFields.CONID.getValue(((OrderRecord2) row).getSource())))) {
                    return (OrderRecord2) row;
                }
            }
            return null;
        });
        assertNotNull(placed);
        assertEquals(3.0, placed.getSize().doubleValue(), 1e-9);
        assertTrue(String.valueOf((Object) fields.AccountFields.LIMIT_PRICE.getValue(placed.getSource())).startsWith("149.5"));
    }

    /** Drags the slider's thumb from its start to its end, as a user submits. */
    private static void slide(View slider) {
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }
}
