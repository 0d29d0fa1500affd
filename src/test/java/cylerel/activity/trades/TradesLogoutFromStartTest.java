package cylerel.activity.trades;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.login.AccountSession;
import app.login.FromStart;
import app.login.FromStartServerTest;
import control.LogoutReason;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import cylerel.shared.app.LogoutHelper;

/**
 * From the start: Orders and trades -> Trades lists the server's fill; the user logs out (the drawer's Log out
 * confirmed) with the trades page still open and its trades stream in flight: the stream ends with the session,
 * no error dialog comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class TradesLogoutFromStartTest extends FromStartServerTest {
    public TradesLogoutFromStartTest() {
        super("order DU100001 272093 B 5 MKT 0 DAY");
    }

    @Test
    public void logoutWithTheTradesStreamOpenShowsNoError() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(1);
        ListView list = FromStart.waitFor("the trades list", () -> screen.findViewById(R.id.trades_list));
        FromStart.waitFor("the fill listed", () -> list.isShown() && list.getAdapter().getCount() > 0);
        List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());
        // the drawer's Log out, confirmed (dialog 3's OK)
        LogoutHelper.logout(LogoutReason.USER);
        FromStart.waitFor("logged out", () -> !AccountSession.getInstance().isLoggedIn());
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue("no error dialog at logout: " + FromStart.shownTexts(d), before.contains(d) || !d.isShowing());
        }
    }
}
