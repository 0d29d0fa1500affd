package cylerel.activity.tradelaunchpad;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.AccountSession;
import app.login.FromStart;
import app.login.FromStartServerTest;
import control.LogoutReason;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;
import cylerel.shared.app.LogoutHelper;
import strings.ResourceStrings;

/**
 * From the start: the drawer's Trade item opens its trade actions; Buy asks for the contract with the search
 * screen, and the picked stock opens the order ticket on that side for it, with the server's order rules; after
 * logging out and in again, the same stock, now among the recently viewed, opens its ticket as the first time; tapped
 * among the recently viewed, it opens its ticket at once.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeMenuFromStartTest extends FromStartServerTest {
    @Test
    public void buyPicksTheContractThenOpensTheBuyTicket() throws Exception {
        OrderEditActivity ticket = trade(FromStart.mainScreen(), R.string.BUY, "MSFT");
        assertEquals('B', ticket.fragment().side());
        assertEquals("MSFT", ticket.fragment().record().contractInfo().symbol());
    }

    @Test
    public void theContractPickedBeforeLoggingOutOpensItsTicketAfterLoggingInAgain() throws Exception {
        trade(FromStart.mainScreen("hedger", "hedge55"), R.string.BUY, "IBM", "No recent searches").finish();
        FromStart.backToUnfinished();
        LogoutHelper.logout(LogoutReason.USER);
        FromStart.waitFor("logged out", () -> !AccountSession.getInstance().isLoggedIn());
        OrderEditActivity ticket = trade(FromStart.mainScreen("hedger", "hedge55"), R.string.BUY, "IBM", "Recently viewed", "IBM");
        assertEquals("IBM", ticket.fragment().record().contractInfo().symbol());
    }

    @Test
    public void aRecentlyViewedContractTappedOpensItsTicket() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("hedger", "hedge55");
        trade(main, R.string.BUY, "AAPL").finish();
        FromStart.backToUnfinished();
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.TRADE));
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.BUY));
        QueryContractActivity search = FromStart.open(main, QueryContractActivity.class);
        FromStart.waitFor("the recently viewed AAPL", () -> FromStart.shownTexts(search).containsAll(Arrays.asList("Recently viewed", "AAPL")));
        View aapl = FromStart.waitFor("AAPL's row laid out", () -> {
            OptionChainFromStartTest.layOut(search);
            View v = OptionChainFromStartTest.find(search.getWindow().getDecorView(), "AAPL");
            return v != null && v.getWidth() > 0 ? v : null;
        });
        View rows = aapl;
        while (!(rows instanceof RecyclerView)) {
            rows = (View) rows.getParent();
        }
        // a finger's tap on the row (the list takes its rows' taps)
        int[] at = new int[2];
        int[] list = new int[2];
        aapl.getLocationInWindow(at);
        rows.getLocationInWindow(list);
        float x = at[0] - list[0] + aapl.getWidth() / 2f;
        float y = at[1] - list[1] + aapl.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        OrderEditActivity ticket = FromStart.open(search, OrderEditActivity.class);
        assertEquals('B', ticket.fragment().side());
        assertEquals("AAPL", ticket.fragment().record().contractInfo().symbol());
    }

    /** Drawer -> Trade -> the action -> the search screen showing the texts -> search the symbol, open its row, pick the stock -> the ticket, its rules loaded. */
    private static OrderEditActivity trade(NavMenuBlankActivity main, int action, String symbol, String... shown) throws Exception {
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.TRADE));
        FromStart.tapMenu(main, ResourceStrings.getString(action));
        QueryContractActivity search = FromStart.open(main, QueryContractActivity.class);
        FromStart.waitFor("the search screen showing " + shown, () -> FromStart.shownTexts(search).containsAll(Arrays.asList(shown)));
        OptionChainFromStartTest.search(search, symbol, symbol);
        OptionChainFromStartTest.click(OptionChainFromStartTest.picks(search, "STK").get(0));
        OrderEditActivity ticket = FromStart.open(search, OrderEditActivity.class);
        FromStart.waitFor("the ticket's order rules", () -> ticket.fragment().getSubscription() != null
                && ticket.fragment().getSubscription().orderRules() != null);
        return ticket;
    }
}
