package cylerel.activity.trades;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.app.R;

/**
 * From the start: a market order the server holds fills at its first tick; Orders and trades -> Trades lists the fill and
 * opens its details; the privacy icon of the menu's account summary masks the account and hides the net amount there,
 * and the account in the drawers' header.
 */
@RunWith(RobolectricTestRunner.class)
public class TradesFromStartTest extends FromStartServerTest {
    public TradesFromStartTest() {
        // the server's own data plus market orders: BUY 5 MSFT for DU100001, BUY 4 IBM for trader's U200001
        super("order DU100001 272093 B 5 MKT 0 DAY", "order U200001 8314 B 4 MKT 0 DAY");
    }

    @Test
    public void tradesListShowsTheFillAndItsDetailsOpen() throws Exception {
        // the fill is the server's MSFT buy: its details name the symbol, and its time as a date and time of day
        TradeDetailsActivity details = openTheFillsDetails();
        FromStart.waitForText(details, ".*MSFT.*");
        FromStart.waitFor("the fill's time as a date and time of day", () -> {
            layOut(details);
            return FromStart.shownTexts(details).stream().anyMatch(t -> t.matches("\\w{3} \\d{1,2}, \\d{4} \\d{2}:\\d{2}:\\d{2}"));
        });
    }

    @Test
    public void detailsValuesAreDrawnInAVisibleColour() throws Exception {
        TradeDetailsActivity details = openTheFillsDetails();
        // a row's value (the fill's action, size, price...) in the colour the theme gives it (primary_text)
        TextView value = FromStart.waitFor("a value of the fill shown", () -> (TextView) FromStart.find(
                details.getWindow().getDecorView(), v -> v.getId() == R.id.value && v.isShown() && ((TextView) v).length() > 0));
        assertEquals(value.getText() + " drawn opaque", 255, Color.alpha(value.getCurrentTextColor()));
    }

    @Test
    public void tradeDetailsShowTheAccountAndNetAmountOutsidePrivacyMode() throws Exception {
        TradeDetailsActivity details = openTheFillsDetails();
        FromStart.waitForText(details, ".*MSFT.*");
        // privacy mode is off: the account row shows the account, the net amount row its amount
        FromStart.waitFor("the account and the net amount shown", () -> {
            layOut(details);
            List<String> shown = FromStart.shownTexts(details);
            return shown.contains("DU100001") && netAmountShown(details, shown);
        });
    }

    @Test
    public void drawersPrivacyIconMasksTheAccountAndNetAmount() throws Exception {
        // trader (privacyModeFeature) sees the menu's account summary with its values and taps its privacy icon
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        for (int element : new int[] {R.id.net_liq_element, R.id.buying_power_element, R.id.total_cash_element}) {
            FromStart.waitFor("a value of the account summary shown", () -> {
                TextView value = FromStart.navMenuView(main, element).findViewById(R.id.data);
                return value.isShown() && value.getText().toString().matches("[\\d.,]+");
            });
        }
        FromStart.tap(FromStart.navMenuView(main, R.id.privacy_mode_icon));
        FromStart.waitFor("the main screen's drawer masks its account", () -> "****".equals(drawersAccount(main)));
        // the fill's details: the account reads ****, the net amount is hidden
        RootContainerActivity screen = FromStart.ordersAndTrades(main, 1);
        TradeDetailsActivity details = openTheFillsDetails(screen);
        FromStart.waitFor("the account masked, the net amount hidden", () -> {
            layOut(details);
            List<String> shown = FromStart.shownTexts(details);
            return shown.contains("****") && !shown.contains("U200001") && shown.contains(details.getString(R.string.NET_AMOUNT))
                    && !netAmountShown(details, shown);
        });
        // back on the trades page, a second tap in its menu shows them again
        details.finish();
        FromStart.backToUnfinished();
        FromStart.openMenu(screen);
        assertEquals("****", drawersAccount(screen));
        FromStart.tap(FromStart.navMenuView(screen, R.id.privacy_mode_icon));
        FromStart.waitFor("the trades page's drawer shows its account", () -> "U200001".equals(drawersAccount(screen)));
        TradeDetailsActivity again = openTheFillsDetails(screen);
        FromStart.waitFor("the account and the net amount shown", () -> {
            layOut(again);
            List<String> shown = FromStart.shownTexts(again);
            return shown.contains("U200001") && netAmountShown(again, shown);
        });
        // back on the main screen, its drawer opens showing the account too
        again.finish();
        screen.finish();
        FromStart.backToUnfinished();
        FromStart.openMenu(main);
        FromStart.waitFor("the main screen's drawer shows its account", () -> "U200001".equals(drawersAccount(main)));
    }

    /** The account the drawer's header shows, null while not shown. */
    private static String drawersAccount(android.app.Activity screen) throws Exception {
        TextView account = (TextView) FromStart.navMenuView(screen, R.id.account_text);
        return account.isShown() ? account.getText().toString() : null;
    }

    /** The net amount row shows an amount: its label is followed by a number. */
    private static boolean netAmountShown(TradeDetailsActivity details, List<String> shown) {
        int net = shown.indexOf(details.getString(R.string.NET_AMOUNT));
        return net >= 0 && net + 1 < shown.size() && shown.get(net + 1).matches(".*\\d.*");
    }

    /** The details list laid out on a screen tall enough for all its rows. */
    private static void layOut(TradeDetailsActivity details) {
        android.view.View root = details.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 2000);
    }

    /** Logs in, opens Orders and trades -> Trades and taps the first fill whose details can open. */
    public static TradeDetailsActivity openTheFillsDetails() throws Exception {
        return openTheFillsDetails(FromStart.ordersAndTrades(1));
    }

    /** Taps the first fill whose details can open in the Trades page of Orders and trades. */
    private static TradeDetailsActivity openTheFillsDetails(RootContainerActivity screen) throws Exception {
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
