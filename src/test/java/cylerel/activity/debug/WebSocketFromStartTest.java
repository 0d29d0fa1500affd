package cylerel.activity.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.app.R;

/**
 * From the start: five taps on the navigation menu's logo open the debug list; its "Connection log" screen
 * asks the web-socket (STOMP) trades service for today's trades, which come over the broker connection from the
 * server's fills.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketFromStartTest extends FromStartServerTest {
    public WebSocketFromStartTest() {
        // the server's own data plus a market order that fills at the first tick: BUY 5 MSFT for DU100001
        super("order DU100001 272093 B 5 MKT 0 DAY");
    }

    @Test
    public void connectionLogShowsTodaysTradesFromTheWebSocketService() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        View hotKey = FromStart.navMenuView(main, R.id.logo_company_container);
        for (int i = 0; i < 5; i++) {
            hotKey.performClick();
        }
        AlertDialog list = FromStart.waitFor("the debug list", () -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        org.robolectric.Shadows.shadowOf(list).clickOnItem(1);
        DebugPanelActivity panel = FromStart.open(main, DebugPanelActivity.class);
        assertEquals(WebSocketFragment.class, panel.fragment().getClass());

        TextView log = panel.findViewById(R.id.log);
        long[] asked = {0};
        // the order fills at the server's first tick: today's trades are asked again until the fill is among them
        String trades = FromStart.waitFor("today's MSFT fill from the trades service", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.contains(".requestTrades.onTrades listOfTrades(size=1)")) {
                    return item.msg;
                }
            }
            if (System.currentTimeMillis() - asked[0] > 1000) {
                asked[0] = System.currentTimeMillis();
                panel.findViewById(R.id.requestTodayTrades).performClick();
            }
            return null;
        });
        assertTrue(trades, trades.contains("symbol=MSFT") && trades.contains("account_id=DU100001"));
        assertTrue("the service's frames show in the connection log", log.getText().toString().contains("action=MESSAGE"));

        // the week's trades (from a week ago to today) hold today's fill too
        ShadowLog.clear();
        panel.findViewById(R.id.requestWeekTrades).performClick();
        FromStart.waitFor("the week's trades", () -> ShadowLog.getLogs().stream().anyMatch(i -> i.msg.contains(".requestTrades.onTrades listOfTrades(size=1)")));
    }
}
