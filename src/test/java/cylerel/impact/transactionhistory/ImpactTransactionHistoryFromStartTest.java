package cylerel.impact.transactionhistory;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.broker.AppServices;
import app.login.FromStart;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import stubs.broker.StubBrokerServer;

/**
 * From the start, for a login whose reply turns the impact product on (FEATURES isImpact): the navigation menu's
 * orders page is the impact transaction history; its Orders page lists the server's orders of the day (impact rows:
 * the order's description as the server sends it, with its symbol, then type and status), its Trades page the fill of
 * a market order.
 * (Not asserted: the market order's own row turning Filled -- the fill's 35=m push goes to the session's last
 * list request, which is not always this page's.)
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactTransactionHistoryFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        // the server's orders (BUY 10 MSFT LMT working, SELL 5 TSLA LMT cancelled) plus a market buy that fills
        server = FromStart.server("order DU100001 265598 B 7 MKT 0 DAY");
        server.switchOn("isImpact");
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
        // the flags of the last login stay until the next one: the next test's app is not impact before its login
        control.ControlFlags.current().reset();
    }

    @Test
    public void transactionHistoryListsTheOrdersAndTheFill() throws Exception {
        android.app.Activity main = FromStart.mainScreen();
        assertEquals(ImpactTransactionHistoryFragment.class, AppServices.getRouter().valreDexFragment());
        RootContainerActivity screen = FromStart.openPage(main, ImpactTransactionHistoryFragment.class);
        // the page opens on the tab last selected (a stored setting another test may have left on Trades): pick Orders
        ViewPager2 pager = FromStart.waitFor("the transaction history pages", () -> screen.findViewById(R.id.viewpager));
        pager.setCurrentItem(0, false);
        FromStart.waitForText(screen, "BUY 10 MSFT LMT 300 GTC");
        FromStart.waitFor("the cancelled sell listed with its status", () -> {
            List<String> shown = FromStart.shownTexts(screen);
            int sell = shown.indexOf("SELL 5 TSLA LMT 260 DAY");
            return sell >= 0 && shown.subList(sell, shown.size()).contains("Cancelled");
        });

        pager.setCurrentItem(1, false);
        ListView trades = FromStart.waitFor("the trades list", () -> screen.findViewById(R.id.trades_list));
        FromStart.waitFor("the market buy's fill in the trades list", () -> trades.isShown() && trades.getAdapter().getCount() > 0
                && trades.getAdapter().getItem(0) instanceof cylerel.activity.trades.TradesTableRow);
        // its impact row: side, quantity and symbol
        FromStart.waitForText(screen, "Buy 7 AAPL");

        // the trades page lets its request go (the cancel answered) before the test logs out: a cancel still waiting
        // at logout is dropped as an error whose dialog needs the closed page
        ImpactTransactionHistoryFragment history = FromStart.waitFor("the transaction history page", () -> find(screen.getSupportFragmentManager()));
        amc.datamodel.trades.TradesDataModel model = ((cylerel.activity.trades.TradesFragment) history.tradesFragment()).getSubscription().dataModel;
        FromStart.waitFor("the trades page's request let go", () -> {
            if (model.subscribed) {
                model.unsubscribeTrades();
            }
            return model.requestId == null;
        });
    }

    @Test
    public void transactionFeeRowOpensItsTooltip() throws Exception {
        server.switchOn("useTransactionFeesTooltip");
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen(), ImpactTransactionHistoryFragment.class);
        ViewPager2 pager = FromStart.waitFor("the transaction history pages", () -> screen.findViewById(R.id.viewpager));
        pager.setCurrentItem(1, false);
        ListView trades = FromStart.waitFor("the fill in the trades list", () -> {
            ListView list = screen.findViewById(R.id.trades_list);
            return list != null && list.isShown() && list.getAdapter().getCount() > 0
                    && list.getAdapter().getItem(0) instanceof cylerel.activity.trades.TradesTableRow
                    && ((cylerel.activity.trades.TradesTableRow) list.getAdapter().getItem(0)).canOpenDetails() ? list : null;
        });
        trades.performItemClick(null, 0, 0);
        android.content.Intent asked = FromStart.waitFor("the fill's details asked for",
                () -> FromStart.nextStarted(screen, cylerel.activity.trades.TradeDetailsActivity.class));
        // the impact build opens its own details screen with the same extras
        org.robolectric.android.controller.ActivityController<ImpactTradeDetailsActivity> shown = org.robolectric.Robolectric
                .buildActivity(ImpactTradeDetailsActivity.class, asked.setClass(screen, ImpactTradeDetailsActivity.class)).setup();
        FromStart.tap(shown.get(), "Transaction fees");
        assertEquals(Integer.valueOf(203), org.robolectric.Shadows.shadowOf(shown.get()).getLastShownDialogId());
        shown.pause().stop().destroy();
    }

    private static ImpactTransactionHistoryFragment find(androidx.fragment.app.FragmentManager fm) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (f instanceof ImpactTransactionHistoryFragment) {
                return (ImpactTransactionHistoryFragment) f;
            }
            ImpactTransactionHistoryFragment inner = find(f.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
