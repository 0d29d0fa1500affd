package cylerel.activity.navmenu;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.app.R;

/** From the start: the drawer's account summary follows a fill of the account's order, and privacy mode masks its amounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountSummaryFromStartTest extends FromStartServerTest {
    public AccountSummaryFromStartTest() {
        // the server's own data plus hedger's working buy of 6 MSFT, below the market until it falls
        super("order U400001 272093 B 6 LMT 300 DAY");
    }

    @Test
    public void totalCashFollowsAFill() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("hedger", "hedge55");
        FromStart.waitFor("Total cash 80000", () -> "80000".equals(totalCash(main)));
        // the market falls under the limit: the order fills, 6 MSFT for at most 300 each
        server.setLast(272093, 290);
        FromStart.waitFor("Total cash less the fill", () -> {
            String cash = totalCash(main).replace(",", "");
            return cash.matches("[\\d.]+") && Double.parseDouble(cash) < 80000 && Double.parseDouble(cash) >= 80000 - 6 * 300;
        });
    }

    /** trader's drawer: the privacy icon masks the summary's amounts, a second tap shows them again. */
    @Test
    public void privacyModeMasksTheAmounts() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        FromStart.waitFor("Total cash 50000", () -> "50000".equals(totalCash(main)));
        FromStart.tap(FromStart.navMenuView(main, R.id.privacy_mode_icon));
        FromStart.waitFor("the amounts masked", () -> "**** **** **** ****".equals(amounts(main)));
        FromStart.tap(FromStart.navMenuView(main, R.id.privacy_mode_icon));
        FromStart.waitFor("Total cash shown again", () -> "50000".equals(totalCash(main)));
    }

    /** The shown values of net liquidation, buying power, total cash and daily P&L. */
    private static String amounts(NavMenuBlankActivity main) throws Exception {
        StringBuilder shown = new StringBuilder();
        for (int element : new int[] {R.id.net_liq_element, R.id.buying_power_element, R.id.total_cash_element, R.id.daily_pnl_element}) {
            TextView value = FromStart.navMenuView(main, element).findViewById(R.id.data);
            shown.append(shown.length() > 0 ? " " : "").append(value.isShown() ? value.getText() : "");
        }
        return shown.toString();
    }

    private static String totalCash(NavMenuBlankActivity main) throws Exception {
        TextView value = FromStart.navMenuView(main, R.id.total_cash_element).findViewById(R.id.data);
        return value.isShown() ? value.getText().toString() : "";
    }
}
