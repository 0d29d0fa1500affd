package cylerel.activity.liveorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import cylerel.shared.activity.configmenu.PageConfigDialog;
import cylerel.shared.persistent.PersistentConfig;
import orderlist.LiveOrderRow;
import orders.OrderRecord2;
import stubs.broker.StubBrokerServer;

/**
 * From the start: Orders &amp; Trades lists only the pending orders (the server's working MSFT buy), and the page menu's
 * "Only show pending" switch, once cleared, brings the day's finished orders (the cancelled TSLA sell) into the list.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveOrdersFilterFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        server = FromStart.server();
        PersistentConfig.instance.setShowAllOrders(false);
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
        PersistentConfig.instance.setShowAllOrders(false);
    }

    @Test
    public void onlyPendingSwitchShowsTheDaysFinishedOrders() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(0);
        ListView list = screen.findViewById(R.id.live_orders_list);
        FromStart.waitFor("the pending order row", () -> list.isShown() && list.getAdapter().getCount() > 0);
        // stubs/server/data.txt: MSFT B 10 LMT 300 working, TSLA S 5 LMT 260 cancelled
        assertEquals(List.of("MSFT Submitted"), rows(list));

        PageConfigDialog menu = new PageConfigDialog(screen, screen.pageConfigProvider());
        menu.show();
        FromStart.tapInDialog(menu, screen.getString(R.string.ONLY_SHOW_PENDING));
        assertTrue(PersistentConfig.instance.isShowAllOrders());
        List<String> all = FromStart.waitFor("the cancelled order listed too", () -> rows(list).size() == 2 ? rows(list) : null);
        assertTrue(all.toString(), all.contains("MSFT Submitted") && all.contains("TSLA Cancelled"));
        assertFalse(all.toString(), all.contains("AAPL"));
    }

    /** The list's order rows as "symbol status". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LiveOrderRow row = (LiveOrderRow) list.getAdapter().getItem(i);
            OrderRecord2 o = row.getOrderRecord();
            if (!row.isHeader() && o != null) {
                rows.add(o.getSymbol() + " " + o.getOrderStatus());
            }
        }
        return rows;
    }
}
