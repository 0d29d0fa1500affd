package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.broker.AppServices;
import app.contract.ConidExchange;
import app.login.FromStart;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.chart.ChartTraderLinePriceType;
import filter.SymbolFilter;
import stubs.broker.StubBrokerServer;

/**
 * The order ticket from the main screen after login: opened for a new buy of AAPL the way the app opens it
 * (BaseOrderEditFragment.getStartIntent), its order rules come from the stand-in server, a size and a limit
 * price are set, and the transmit slider places the order, which then shows in the account's live orders.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTicketTest {
    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = FromStart.server();
    }

    @After
    public void tearDown() throws Exception {
        FromStart.stop(server);
    }

    @Test
    public void ticketPlacesALimitBuy() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        ConidKey aapl = new ConidKey.Builder(new ConidExchange("265598@SMART")).symbol("AAPL").secType("STK").build();
        Intent intent = BaseOrderEditFragment.getStartIntent(main, null, null, new ContractDetailsData(aapl), 'B', null, null, null);
        OrderEditActivity ticket = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
        OrderEditFragment fragment = ticket.fragment();
        waitFor("the ticket's order rules", () -> fragment.getSubscription() != null && fragment.getSubscription().orderRules() != null);

        fragment.setOrderSize(7);
        fragment.setPrice(ChartTraderLinePriceType.limit, 150.25);
        View slider = ticket.findViewById(R.id.SliderTransmit);
        // the first slide shows the order's preview, the second transmits it
        slide(slider);
        waitFor("the preview shown", () -> fragment.dataHolder().isPreviewShown());
        slide(slider);

        // the ticket tells the user the order went out for the account
        waitFor("the submitted notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("DU100001"));
        LiveOrdersStorage live = new LiveOrdersStorage("DU100001");
        live.subscribeByFilter("DU100001", null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live);
        OrderRecord2 placed = waitFor("the order in the live orders", () -> {
            for (Object row : live.getRecordMap().values()) {
                if (row instanceof OrderRecord2 && "265598".equals(String.valueOf((Object) fields.AccountFields.CONID.getValue(((OrderRecord2) row).getSource())))) {
                    return (OrderRecord2) row;
                }
            }
            return null;
        });
        assertNotNull(placed);
        assertEquals(Character.valueOf('B'), placed.getSide());
        assertEquals(7.0, placed.getSize().doubleValue(), 1e-9);
        assertEquals("LIMIT", placed.getOrderType());
        assertEquals("150.25", String.valueOf((Object) fields.AccountFields.LIMIT_PRICE.getValue(placed.getSource())));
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

