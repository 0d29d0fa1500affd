package cylerel.activity.liveorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import orderlist.LiveOrderRow;
import orders.OrderRecord2;

/** From the start: demo logs in, opens Orders & Trades from the navigation menu, and the live orders list holds the server's working order (the screen made without a failure). */
@RunWith(RobolectricTestRunner.class)
public class LiveOrdersFromStartTest extends FromStartServerTest {
    @Test
    public void liveOrdersListHoldsTheServersOrder() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(0);
        ListView list = screen.findViewById(R.id.live_orders_list);
        OrderRecord2 order = FromStart.waitFor("an order row in the live orders list", () -> list.isShown() && list.getAdapter().getCount() > 0
                ? ((LiveOrderRow) list.getAdapter().getItem(0)).getOrderRecord() : null);
        // stubs/server/data.txt: order DU100001 272093 B 10 LMT 300 GTC (272093 = MSFT)
        assertEquals("MSFT", order.getSymbol());
        assertEquals(Character.valueOf('B'), order.getSide());
        assertEquals(10.0, order.getSize().doubleValue(), 1e-9);
        assertEquals("LMT", order.getOrderType());
        // the screen came up without a failed step (each is logged as "<screen>.<step> failed: ...")
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("RootContainerActivity.") && l.msg.contains(" failed: ")));
    }

    /** A long press on the order, Cancel order, then YES: the server cancels it and its row turns Cancelled. */
    @Test
    public void longPressCancelsTheOrder() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(0);
        ListView list = screen.findViewById(R.id.live_orders_list);
        FromStart.waitFor("the order's row shown", () -> list.isShown() && list.getChildCount() > 0 && list.getChildAt(0).getHeight() > 0);
        list.getChildAt(0).performLongClick();
        ListView menu = FromStart.waitFor("the row's menu", () -> ShadowAlertDialog.getLatestAlertDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Cancel order".contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, i);
            }
        }
        FromStart.tapInDialog(FromStart.shownDialog(screen), "YES");
        FromStart.waitFor("the order's row Cancelled", () -> "Cancelled".equals(((LiveOrderRow) list.getAdapter().getItem(0)).getOrderRecord().getOrderStatus()));
    }
}
