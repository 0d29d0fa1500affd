package cylerel.activity.tradelaunchpad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;
import strings.ResourceStrings;

/**
 * From the start: the drawer's Trade item opens its trade actions; Buy asks for the contract with the search
 * screen, and the picked stock opens the order ticket on that side for it, with the server's order rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeMenuFromStartTest extends FromStartServerTest {
    @Test
    public void buyPicksTheContractThenOpensTheBuyTicket() throws Exception {
        OrderEditActivity ticket = trade(R.string.BUY, "MSFT");
        assertEquals('B', ticket.fragment().side());
        assertEquals("MSFT", ticket.fragment().record().contractInfo().symbol());
    }

    /** Drawer -> Trade -> the action -> search the symbol, open its row, pick the stock -> the ticket, its rules loaded. */
    private static OrderEditActivity trade(int action, String symbol) throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.TRADE));
        FromStart.tapMenu(main, ResourceStrings.getString(action));
        QueryContractActivity search = FromStart.open(main, QueryContractActivity.class);
        OptionChainFromStartTest.search(search, symbol, symbol);
        OptionChainFromStartTest.click(OptionChainFromStartTest.picks(search, "STK").get(0));
        OrderEditActivity ticket = FromStart.open(search, OrderEditActivity.class);
        FromStart.waitFor("the ticket's order rules", () -> ticket.fragment().getSubscription() != null
                && ticket.fragment().getSubscription().orderRules() != null);
        return ticket;
    }
}
