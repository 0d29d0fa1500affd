package cylerel.shared.ui.table;

import static org.junit.Assert.assertTrue;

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
 * From the start: demo opens Orders & Trades; the live orders list's row shows the server's working order in the
 * live orders' columns (stubs/server/data.txt: order DU100001 272093 B 10 LMT 300 GTC: side BUY, type LIMIT).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveOrdersCellsFromStartTest extends FromStartServerTest {
    @Test
    public void orderRowShowsItsCells() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(0);
        ListView list = screen.findViewById(R.id.live_orders_list);
        FromStart.waitFor("an order row", () -> list.isShown() && list.getAdapter().getCount() > 0);
        List<String>[] shown = new List[1];
        try {
            FromStart.waitFor("the order's side and type shown", () -> {
                View root = screen.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 800, 2000);
                shown[0] = FromStart.shownTexts(screen);
                return shown[0].containsAll(List.of("BUY", "LIMIT"));
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " shown: " + shown[0]);
        }
        assertTrue(shown[0].toString(), shown[0].indexOf("BUY") < shown[0].indexOf("LIMIT"));
    }
}
