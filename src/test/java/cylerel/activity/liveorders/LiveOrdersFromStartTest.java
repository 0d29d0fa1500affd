package cylerel.activity.liveorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;
import cylerel.shared.activity.configmenu.PageConfigDialog;
import orderlist.LiveOrderRow;
import orders.OrderRecord2;

/** From the start: demo logs in, opens Orders & Trades from the navigation menu, and the live orders list holds the server's working order (the screen made without a failure). */
@RunWith(RobolectricTestRunner.class)
public class LiveOrdersFromStartTest extends FromStartServerTest {
    public LiveOrdersFromStartTest() {
        // demo's other account has an AAPL sell and a TSLA buy working (DU100001: data.txt's MSFT buy)
        super("order DU100002 265598 S 5 LMT 250 DAY", "order DU100002 76792991 B 2 LMT 150 DAY");
    }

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

    /**
     * Orders -> page menu -> Manage columns: the chooser's page is given the list's columns; it sends them back without
     * the order type, and the list shows its order without it once the chooser closes.
     */
    @Test
    public void aColumnRemovedInTheChooserIsGoneFromTheList() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(0);
        FromStart.waitFor("the order's type in the list", () -> FromStart.shownTexts(screen).contains("LIMIT"));
        PageConfigDialog menu = new PageConfigDialog(screen, screen.pageConfigProvider());
        menu.show();
        FromStart.tapInDialog(menu, screen.getString(R.string.MANAGE_COLUMNS));
        FromStart.chooseColumns(screen, "o.ty", "o.sy", "o.ac", "o.fp", "o.lst");
        FromStart.waitFor("the order listed without its type", () -> {
            List<String> texts = FromStart.shownTexts(screen);
            return texts.contains("MSFT") && texts.contains("BUY") && !texts.contains("LIMIT");
        });
    }

    /** "Only show pending" on (the default): a long press on the order, Cancel order, then YES: the server cancels it and its row leaves the list. */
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
        FromStart.waitFor("the cancelled order gone from the pending list", () -> {
            List<String> shown = FromStart.shownTexts(screen);
            return shown.contains("No orders") && !shown.contains("MSFT");
        });
    }

    /** The Orders tab counts the working orders of the account shown: DU100001's one, then DU100002's two. */
    @Test
    public void ordersBadgeCountsTheShownAccountsOrders() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(0);
        FromStart.waitFor("DU100001's badge 1", () -> badge(screen, "1"));
        FromStart.navMenuView(screen, R.id.accountPanel).performClick();
        Oe2AccountBottomSheetDialogFragment sheet = FromStart.waitFor("the account sheet", () -> (Oe2AccountBottomSheetDialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment"));
        ListView accounts = FromStart.waitFor("the accounts listed", () -> sheet.getView() instanceof ListView ? (ListView) sheet.getView() : null);
        for (int i = 0; i < accounts.getCount(); i++) {
            if ("DU100002".equals(String.valueOf(accounts.getItemAtPosition(i)))) {
                accounts.performItemClick(null, i, i);
            }
        }
        FromStart.waitFor("DU100002's orders listed", () -> FromStart.shownTexts(screen).containsAll(List.of("AAPL", "TSLA")));
        FromStart.waitFor("DU100002's badge 2", () -> badge(screen, "2"));
    }

    private static View badge(RootContainerActivity screen, String count) {
        return FromStart.find(screen.getWindow().getDecorView(),
                v -> v.getId() == R.id.counter && v.isShown() && count.equals(((TextView) v).getText().toString()));
    }
}
