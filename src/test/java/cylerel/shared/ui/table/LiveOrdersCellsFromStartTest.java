package cylerel.shared.ui.table;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;

/**
 * From the start: demo opens Orders & Trades; each row of the live orders list shows its order in the live orders'
 * columns: the contract with its details (filled @ average price, none yet), side, type and the contract's last price
 * (field 31 of the order; data.txt: MSFT 410.20, AAPL 189.50, moving, far from the limits). Orders:
 * stubs/server/data.txt's DU100001 272093 B 10 LMT 300 GTC (MSFT) and an AAPL sell.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveOrdersCellsFromStartTest extends FromStartServerTest {
    public LiveOrdersCellsFromStartTest() {
        super("order DU100001 265598 S 20 LMT 250 DAY");
    }

    @Test
    public void orderRowsShowTheirCells() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(0);
        ListView list = screen.findViewById(R.id.live_orders_list);
        FromStart.waitFor("two order rows", () -> list.isShown() && list.getAdapter().getCount() == 2);
        List<String>[] shown = new List[1];
        try {
            FromStart.waitFor("both orders' cells shown", () -> {
                View root = screen.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 800, 2000);
                shown[0] = FromStart.shownTexts(screen);
                return shown[0].contains("MSFT") && shown[0].contains("AAPL");
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " shown: " + shown[0]);
        }
        int msft = shown[0].indexOf("MSFT");
        int aapl = shown[0].indexOf("AAPL");
        assertEquals(shown[0].toString(), List.of("MSFT", "-- @ --", "BUY", "LIMIT"), shown[0].subList(msft, msft + 4));
        assertEquals(shown[0].toString(), List.of("AAPL", "-- @ --", "Sell", "LIMIT"), shown[0].subList(aapl, aapl + 4));
        assertEquals(shown[0].toString(), 410.20, Double.parseDouble(shown[0].get(msft + 4)), 41);
        assertEquals(shown[0].toString(), 189.50, Double.parseDouble(shown[0].get(aapl + 4)), 19);
    }
}
