package cylerel.activity.trades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;

/** From the start: two market orders fill; Orders and trades -> Trades shows each fill's cells (the trade columns). */
@RunWith(RobolectricTestRunner.class)
public class TradesRowsFromStartTest extends FromStartServerTest {
    public TradesRowsFromStartTest() {
        // the server's own data plus two market orders for DU100001: BUY 3 TSLA, SELL 4 IBM
        super("order DU100001 76792991 B 3 MKT 0 DAY", "order DU100001 8314 S 4 MKT 0 DAY");
    }

    @Test
    public void eachFillShowsItsSymbolSideQuantityPriceAndTime() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(1);
        FromStart.waitFor("both fills shown", () -> FromStart.shownTexts(screen).containsAll(List.of("TSLA", "IBM")));
        List<String> shown = FromStart.shownTexts(screen);
        // a row: instrument, action, quantity, average price (the fill price, near data.txt's), time of day
        assertEquals(shown.toString(), List.of("Buy", "3"), shown.subList(shown.indexOf("TSLA") + 1, shown.indexOf("TSLA") + 3));
        assertEquals(shown.toString(), List.of("Sell", "4"), shown.subList(shown.indexOf("IBM") + 1, shown.indexOf("IBM") + 3));
        assertEquals(245.10, Double.parseDouble(shown.get(shown.indexOf("TSLA") + 3)), 25.0);
        assertEquals(171.30, Double.parseDouble(shown.get(shown.indexOf("IBM") + 3)), 17.0);
        assertTrue(shown.toString(), shown.get(shown.indexOf("TSLA") + 4).matches("\\d{2}:\\d{2}:\\d{2}"));
        assertTrue(shown.toString(), shown.get(shown.indexOf("IBM") + 4).matches("\\d{2}:\\d{2}:\\d{2}"));
    }
}
