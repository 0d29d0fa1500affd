package cylerel.activity.trades;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;

/** From the start: a market order the server holds fills at its first tick; Orders and trades -> Trades lists the fill and opens its details. */
@RunWith(RobolectricTestRunner.class)
public class TradesFromStartTest extends FromStartServerTest {
    public TradesFromStartTest() {
        // the server's own data plus a market order: BUY 5 MSFT for DU100001
        super("order DU100001 272093 B 5 MKT 0 DAY");
    }

    @Test
    public void tradesListShowsTheFillAndItsDetailsOpen() throws Exception {
        // the fill is the server's MSFT buy: its details name the symbol
        FromStart.waitForText(openTheFillsDetails(), ".*MSFT.*");
    }

    /** Logs in, opens Orders and trades -> Trades and taps the first fill whose details can open. */
    public static TradeDetailsActivity openTheFillsDetails() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(1);
        ListView list = FromStart.waitFor("the trades list", () -> screen.findViewById(R.id.trades_list));
        int row = FromStart.waitFor("the fill in the trades list", () -> {
            for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof TradesTableRow && ((TradesTableRow) item).canOpenDetails()) {
                    return i;
                }
            }
            return null;
        });
        list.performItemClick(null, row, row);
        return FromStart.open(screen, TradeDetailsActivity.class);
    }
}
