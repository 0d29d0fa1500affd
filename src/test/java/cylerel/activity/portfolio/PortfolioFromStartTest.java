package cylerel.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.closeallpositions.CloseAllPositionsActivity;
import cylerel.activity.columnchooser.WebAppColumnsChooserActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.portfolio.edit.PortfolioPagesEditActivity;
import cylerel.app.R;
import cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;
import cylerel.shared.activity.configmenu.PageConfigDialog;
import cylerel.shared.persistent.PersistentConfig;

/**
 * From the start: demo logs in and opens the portfolio (positions the server holds for DU100001, its live orders on the
 * Orders page, its menu's actions).
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioFromStartTest extends FromStartServerTest {
    public PortfolioFromStartTest() {
        // demo's other account holds MSFT and TSLA (DU100001 holds AAPL and IBM, and here an AAPL call and TSLA too); DU100001
        // has an AAPL sell working beside data.txt's MSFT buy
        super("position DU100002 272093 7 400.00", "position DU100002 76792991 -2 250.00", "position DU100001 76792991 10 240.00",
                "contract 600000190 AAPL270115C190 OPT SMART USD 6.40 Apple Inc Jan 15 2027 190 Call", "position DU100001 600000190 3 5.10",
                "order DU100001 265598 S 20 LMT 250 DAY", "features demo privacyModeFeature");
    }

    /** Privacy mode, kept by the app, masks the drawer's amounts: a test that switched it on leaves it off. */
    @After
    public void privacyModeOff() {
        PersistentConfig.instance.setPrivacyMode(false);
    }

    private static RootContainerActivity portfolio() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().portfolioFragment());
        FromStart.waitForText(screen, "AAPL");
        return screen;
    }

    @Test
    public void portfolioListsTheServersPositions() throws Exception {
        RootContainerActivity screen = portfolio();
        FromStart.waitForText(screen, "IBM");
        List<String> shown = FromStart.shownTexts(screen);
        // stubs/server/data.txt: position DU100001 265598 100 / 8314 -20; the quantity follows the symbol in its row
        assertEquals(shown.toString(), "100", shown.get(shown.indexOf("AAPL") + 1));
        assertEquals(shown.toString(), "-20", shown.get(shown.indexOf("IBM") + 1));
    }

    @Test
    public void pnlColumnFollowsTheServersQuotes() throws Exception {
        RootContainerActivity screen = portfolio();
        // AAPL's row: symbol, position 100, last price, unrealized P&L = (last - average cost 150.00) x 100
        FromStart.waitFor("AAPL's P&L from its shown last price", () -> {
            List<String> shown = FromStart.shownTexts(screen);
            int i = shown.indexOf("AAPL");
            Double last = i >= 0 && i + 3 < shown.size() ? number(shown.get(i + 2)) : null;
            Double pnl = last != null ? number(shown.get(i + 3)) : null;
            return pnl != null && Math.abs(pnl - (last - 150) * 100) < 1.0;
        });
    }

    @Test
    public void rowsFollowTheQuotes() throws Exception {
        RootContainerActivity screen = portfolio();
        FromStart.waitForText(screen, "IBM");
        List<String> first = FromStart.shownTexts(screen);
        // each row's last price and P&L (after the symbol and the position) move with the server's quotes
        for (String symbol : List.of("AAPL", "IBM")) {
            int i = first.indexOf(symbol);
            List<String> was = first.subList(i + 2, i + 4);
            FromStart.waitFor(symbol + "'s last price and P&L moved from " + was, () -> {
                List<String> shown = FromStart.shownTexts(screen);
                int k = shown.indexOf(symbol);
                return k >= 0 && !shown.get(k + 2).equals(was.get(0)) && !shown.get(k + 3).equals(was.get(1));
            });
        }
    }

    @Test
    public void noDialogShowsOverTheRows() throws Exception {
        RootContainerActivity screen = portfolio();
        List<String> first = FromStart.shownTexts(screen);
        String was = first.get(first.indexOf("AAPL") + 2);
        FromStart.waitFor("AAPL's last price streamed", () -> !FromStart.shownTexts(screen).contains(was));
        // the progress dialog shows around a slow sort alone, not on opening the page
        List<String> dialogs = new java.util.ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                dialogs.add(FromStart.shownTexts(d).toString());
            }
        }
        assertTrue(dialogs.toString(), dialogs.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void accountSwitchShowsTheOtherAccountsPositions() throws Exception {
        RootContainerActivity screen = portfolio();
        FromStart.waitForText(screen, "IBM");
        pickAccount(screen, "DU100002");
        FromStart.waitFor("DU100002's positions", () -> {
            List<String> shown = FromStart.shownTexts(screen);
            return shown.containsAll(List.of("DU100002", "MSFT", "TSLA")) && !shown.contains("AAPL") && !shown.contains("IBM");
        });
        List<String> shown = FromStart.shownTexts(screen);
        assertEquals(shown.toString(), "7", shown.get(shown.indexOf("MSFT") + 1));
        assertEquals(shown.toString(), "-2", shown.get(shown.indexOf("TSLA") + 1));
        pickAccount(screen, "DU100001");
        FromStart.waitFor("DU100001's positions again", () -> {
            List<String> again = FromStart.shownTexts(screen);
            return again.containsAll(List.of("DU100001", "AAPL", "IBM")) && !again.contains("MSFT");
        });
    }

    @Test
    public void portfoliosOwnAccountPickerSwitchesTheAccount() throws Exception {
        RootContainerActivity screen = portfolio();
        FromStart.waitForText(screen, "IBM");
        pickInPortfolio(screen, "DU100002");
        try {
            FromStart.waitFor("DU100002's positions", () -> {
                List<String> shown = FromStart.shownTexts(screen);
                return shown.containsAll(List.of("MSFT", "TSLA")) && !shown.contains("AAPL") && !shown.contains("IBM");
            });
            assertEquals("DU100002", control.Control.instance().getSelectedAccount().accountCode());
        } finally {
            pickInPortfolio(screen, "DU100001");
            FromStart.waitForText(screen, "IBM");
        }
    }

    @Test
    public void aContractHeldInBothAccountsShowsThisAccountsPosition() throws Exception {
        RootContainerActivity screen = portfolio();
        FromStart.waitForText(screen, "TSLA");
        List<String> first = FromStart.shownTexts(screen);
        String was = first.get(first.indexOf("TSLA") + 2);
        FromStart.waitFor("TSLA's last price streamed", () -> !FromStart.shownTexts(screen).contains(was));
        // DU100001's TSLA: its own 10 @ 240 (DU100002 holds -2), its P&L (last - 240) x 10
        List<String> shown = FromStart.shownTexts(screen);
        int i = shown.indexOf("TSLA");
        assertEquals(shown.toString(), "10", shown.get(i + 1));
        assertEquals(shown.toString(), (number(shown.get(i + 2)) - 240) * 10, number(shown.get(i + 3)), 1.0);
    }

    @Test
    public void drawerShowsTheTotalsOfTheAccountPickedInThePortfolio() throws Exception {
        RootContainerActivity screen = portfolio();
        pickInPortfolio(screen, "DU100002");
        try {
            FromStart.waitFor("DU100002's positions", () -> !FromStart.shownTexts(screen).contains("IBM"));
            FromStart.openMenu(screen);
            // DU100002's cash is 25000 (DU100001's 100000)
            FromStart.waitFor("DU100002's totals in the drawer", () -> {
                List<String> shown = FromStart.shownTexts(screen);
                return "25000".equals(shown.get(shown.lastIndexOf("Total cash") + 1));
            });
        } finally {
            pickInPortfolio(screen, "DU100001");
            FromStart.waitForText(screen, "IBM");
        }
    }

    @Test
    public void portfoliosAccountPickerMasksTheAccountInPrivacyMode() throws Exception {
        // privacy mode switched on in the main screen's drawer: the portfolio opened next masks its account
        NavMenuBlankActivity main = FromStart.mainScreen();
        FromStart.tap(FromStart.navMenuView(main, R.id.privacy_mode_icon));
        RootContainerActivity screen = FromStart.openPage(main, AppServices.getRouter().portfolioFragment());
        FromStart.waitFor("the picker masks the account", () -> "****".equals(pickersText(screen)));
        // the portfolio's own drawer: its icon shows the account again, a second tap masks it again
        FromStart.openMenu(screen);
        FromStart.tap(FromStart.navMenuView(screen, R.id.privacy_mode_icon));
        FromStart.waitFor("the picker shows the account", () -> "DU100001".equals(pickersText(screen)));
        FromStart.tap(FromStart.navMenuView(screen, R.id.privacy_mode_icon));
        FromStart.waitFor("the picker masks the account again", () -> "****".equals(pickersText(screen)));
    }

    /** The text the portfolio's account picker shows, null while not shown. */
    private static String pickersText(RootContainerActivity screen) {
        View picker = FromStart.find(screen.findViewById(R.id.account_selector_container), cylerel.shared.ui.component.AccountChoicerView.class);
        TextView shown = picker != null && picker.isShown() ? FromStart.find(picker, TextView.class) : null;
        return shown != null && shown.isShown() ? shown.getText().toString() : null;
    }

    /** The portfolio's own account drop-down (over its tabs) -> the account, as the user picks it. */
    private static void pickInPortfolio(RootContainerActivity screen, String account) throws Exception {
        View picker = FromStart.waitFor("the portfolio's account picker", () -> {
            View v = FromStart.find(screen.findViewById(R.id.account_selector_container), cylerel.shared.ui.component.AccountChoicerView.class);
            return v != null && v.isShown() ? v : null;
        });
        FromStart.tap(picker);
        ListView list = FromStart.shownDropDown();
        for (int i = 0; i < list.getCount(); i++) {
            if (account.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the drop-down lists no " + account);
    }

    /** The navigation menu's header -> the account sheet -> the account, as the user picks it. */
    private static void pickAccount(RootContainerActivity screen, String account) throws Exception {
        FromStart.navMenuView(screen, R.id.accountPanel).performClick();
        Oe2AccountBottomSheetDialogFragment sheet = FromStart.waitFor("the account sheet", () ->
                (Oe2AccountBottomSheetDialogFragment) screen.getSupportFragmentManager()
                        .findFragmentByTag("cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment"));
        ListView list = FromStart.waitFor("the accounts listed", () -> sheet.getView() instanceof ListView ? (ListView) sheet.getView() : null);
        for (int i = 0; i < list.getCount(); i++) {
            if (account.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the sheet lists no " + account);
    }

    @Test
    public void pagesAreThoseTheAppHasCodeFor() throws Exception {
        RootContainerActivity screen = portfolio();
        FromStart.waitForText(screen, PortfolioPages.OPTIONS.title());
        List<String> shown = FromStart.shownTexts(screen);
        assertTrue(shown.toString(), shown.containsAll(List.of(PortfolioPages.POSITIONS.title(), PortfolioPages.ORDERS.title())));
        assertFalse(shown.toString(), shown.contains(PortfolioPages.BALANCES.title()));
        // the Options page lists the option positions alone (the Positions page lists them all)
        FromStart.waitFor("all positions on the Positions page", () -> FromStart.shownTexts(screen).containsAll(List.of("AAPL", "IBM", "AAPL270115C190")));
        FromStart.tap(screen, PortfolioPages.OPTIONS.title());
        try {
            FromStart.waitFor("the option alone on the Options page", () -> {
                List<String> options = FromStart.shownTexts(screen);
                return options.contains("AAPL270115C190") && !options.contains("AAPL") && !options.contains("IBM");
            });
            shown = FromStart.shownTexts(screen);
            assertEquals(shown.toString(), "3", shown.get(shown.indexOf("AAPL270115C190") + 1));
        } finally {
            // the page last selected is the one the portfolio opens on next
            FromStart.tap(screen, PortfolioPages.POSITIONS.title());
            FromStart.waitForText(screen, "IBM");
        }
    }

    @Test
    public void ordersPageListsTheLiveOrdersUnderThePortfolioTitle() throws Exception {
        RootContainerActivity screen = portfolio();
        String positions = PortfolioPages.POSITIONS.title();
        List<String> before = FromStart.shownTexts(screen);
        FromStart.tap(screen, PortfolioPages.ORDERS.title());
        try {
            FromStart.waitFor("both live orders on the Orders page", () -> FromStart.shownTexts(screen).containsAll(List.of("MSFT", "AAPL")));
            List<String> shown = FromStart.shownTexts(screen);
            // each row: symbol, fill (none yet), side, type
            int msft = shown.indexOf("MSFT");
            int aapl = shown.indexOf("AAPL");
            assertEquals(shown.toString(), List.of("MSFT", "-- @ --", "BUY", "LIMIT"), shown.subList(msft, msft + 4));
            assertEquals(shown.toString(), List.of("AAPL", "-- @ --", "Sell", "LIMIT"), shown.subList(aapl, aapl + 4));
            // the title bar above the tabs stays the portfolio's (the orders and trades screen's is "Transactions")
            assertEquals(before.subList(0, before.indexOf(positions)), shown.subList(0, shown.indexOf(positions)));
            assertFalse(shown.toString(), shown.contains(screen.getString(R.string.TRANSACTIONS)));
        } finally {
            // the page last selected is the one the portfolio opens on next
            FromStart.tap(screen, positions);
            FromStart.waitForText(screen, "IBM");
        }
    }

    @Test
    public void positionsPageHasTheMenuIcon() throws Exception {
        RootContainerActivity screen = portfolio();
        // the title bar's menu icon (BaseLogic.updatePageConfigMenu): shown for the Positions page, it opens the menu
        View icon = FromStart.waitFor("the menu icon on the Positions page", () -> {
            View v = screen.findViewById(R.id.vertical_ellipsis_icon_id);
            return v != null && v.isShown() && v.hasOnClickListeners() ? v : null;
        });
        // the user sees it and can tap it
        assertTrue(icon.getWidth() + "x" + icon.getHeight(), icon.getWidth() > 0 && icon.getHeight() > 0);
        FromStart.tap(icon);
        assertEquals(Integer.valueOf(cylerel.activity.base.BaseActivity.PAGE_CONFIG_DIALOG_ID), Shadows.shadowOf(screen).getLastShownDialogId());
        assertTrue(screen.pageConfigProvider().configItemsList().stream().anyMatch(c -> "PortfolioConfigHeader".equals(c.getKey())));
        FromStart.tap(icon);
        Object dialog = FromStart.shownDialog(screen);
        assertTrue(String.valueOf(dialog), dialog instanceof PageConfigDialog);
    }

    @Test
    public void visibleTotalsAddManageMetricsBeforeManageTabs() throws Exception {
        RootContainerActivity screen = portfolio();
        // a screen showing the account's totals listens (as the order conditions' daily P&L cell does): 35=pt
        String[] daily = new String[1];
        PortfolioTotalsManager.PortfolioTotalsListener listener = new PortfolioTotalsManager.PortfolioTotalsListener() {
            @Override
            public void onTotalsUpdated(portfolio.Partition partition) {
                daily[0] = partition.totals().dailyPnl();
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
            }
        };
        PortfolioTotalsManager.addListener(listener, portfolio.PartitionAllocationDataAdapter.ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS);
        try {
            FromStart.waitFor("the account's totals", () -> daily[0] != null);
            List<String> keys = new java.util.ArrayList<>();
            screen.pageConfigProvider().configItemsList().forEach(c -> keys.add(c.getKey()));
            // PortfolioContainerFragment.configItemsList: the header first; with totals shown, Manage metrics goes
            // right before Manage tabs
            assertEquals(keys.toString(), "PortfolioConfigHeader", keys.get(0));
            assertEquals(keys.toString(), keys.indexOf("ManageTabs") - 1, keys.indexOf("ManageMetrics"));
            assertTrue(keys.toString(), keys.indexOf("ManageMetrics") > 0);
        } finally {
            PortfolioTotalsManager.removeListener(listener);
        }
    }

    private static Double number(String text) {
        try {
            return Double.valueOf(text.replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The page's menu (the container's entries) as BaseActivity.onCreateDialog builds it for the title bar's menu icon
     * (positionsPageHasTheMenuIcon): Robolectric's showDialog asks only the one-argument onCreateDialog.
     */
    private static PageConfigDialog pageMenu(RootContainerActivity screen) {
        PageConfigDialog menu = new PageConfigDialog(screen, screen.pageConfigProvider());
        menu.show();
        return menu;
    }

    @Test
    public void closeAllPositionsFlattensTheAccount() throws Exception {
        RootContainerActivity screen = portfolio();
        pageMenu(screen).findViewById(R.id.closePositionsButton).performClick();
        CloseAllPositionsActivity close = FromStart.open(screen, CloseAllPositionsActivity.class);
        close.findViewById(R.id.cap_confirm).performClick();
        // the server places a market order against each position and fills it; the screen closes on its reply
        FromStart.waitFor("the close screen closed", close::isFinishing);
        FromStart.backToUnfinished();
        FromStart.waitFor("no positions left", () -> {
            List<String> shown = FromStart.shownTexts(screen);
            return !shown.contains("AAPL") && !shown.contains("IBM");
        });
    }

    /**
     * Page menu -> Manage columns: the chooser's page is given the positions' columns and sends them back without the
     * position; on return the header no longer reads its title and AAPL's row no longer shows its 100.
     */
    @Test
    public void aColumnRemovedInTheChooserIsGoneFromHeaderAndRows() throws Exception {
        RootContainerActivity screen = portfolio();
        String title = FromStart.waitFor("the position's title in the header", () -> {
            TextView cell = screen.findViewById(R.id.portfolio_positions_header).findViewById(R.id.positionValue);
            return cell != null && cell.isShown() && cell.getText().length() > 0 ? cell.getText().toString() : null;
        });
        FromStart.tapInDialog(pageMenu(screen), screen.getString(R.string.MANAGE_COLUMNS));
        WebAppColumnsChooserActivity chooser = FromStart.open(screen, WebAppColumnsChooserActivity.class);
        ShadowWebView page = Shadows.shadowOf(FromStart.find(chooser.getWindow().getDecorView(), WebView.class));
        FromStart.pageSends(page, "{\"action\":\"ready\"}");
        String init = FromStart.waitFor("the positions' columns given to the page", () -> {
            String js = String.valueOf(page.getLastEvaluatedJavascript()).replace("\\", "");
            return js.contains("rp.pos") ? js : null;
        });
        String columns = init.substring(init.indexOf("[", init.indexOf("\"columns\"")), init.indexOf("]", init.indexOf("\"columns\"")) + 1);
        FromStart.pageSends(page, "{\"action\":\"save\",\"data\":{\"columns\":" + columns.replace("\"rp.pos\",", "") + "}}");
        FromStart.waitFor("the chooser closed", chooser::isFinishing);
        FromStart.backWithResults();
        FromStart.waitFor("the portfolio without the position's title and value", () -> {
            List<String> shown = FromStart.shownTexts(screen);
            int aapl = shown.indexOf("AAPL");
            return !shown.contains(title) && aapl >= 0 && !"100".equals(shown.get(aapl + 1));
        });
    }

    /**
     * hedger's Page menu -> Manage columns: the page sends the P&L second; on return the header's and ES's P&L cells
     * come before the position's, and every cell of ES's row lies within the 411dp phone's screen.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void columnsShowInTheChosenOrderWithinTheScreen() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().portfolioFragment());
        FromStart.waitForText(screen, "ES");
        FromStart.tapInDialog(pageMenu(screen), screen.getString(R.string.MANAGE_COLUMNS));
        FromStart.chooseColumns(screen, "rp.pos", "INSTRUMENT", "UnrealizedPnlColumn", "rp.pos", "q.lst");
        View header = screen.findViewById(R.id.portfolio_positions_header);
        FromStart.waitFor("the P&L before the position, ES's row within the screen", () -> {
            View es = FromStart.find(screen.getWindow().getDecorView(), v -> v.getId() == R.id.COLUMN_0 && v.isShown() && "ES".contentEquals(((TextView) v).getText()));
            ViewGroup row = es != null ? (ViewGroup) es.getParent().getParent() : null;
            if (row == null || left(header, R.id.unrealized_pnl) >= left(header, R.id.positionValue)
                    || left(row, R.id.unrealized_pnl) >= left(row, R.id.rawValue)) {
                return false;
            }
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i).isShown() && row.getLeft() + row.getChildAt(i).getRight() > screen.getWindow().getDecorView().getWidth()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Where the shown cell of that id starts on the screen (MAX_VALUE: not shown). */
    private static int left(View root, int id) {
        View cell = root.findViewById(id);
        int[] at = new int[2];
        if (cell == null || !cell.isShown()) {
            return Integer.MAX_VALUE;
        }
        cell.getLocationOnScreen(at);
        return at[0];
    }

    @Test
    public void pageEditorHidesATabOfThePortfolio() throws Exception {
        RootContainerActivity screen = portfolio();
        String orders = PortfolioPages.ORDERS.title();
        FromStart.waitForText(screen, orders);
        PageConfigDialog menu = pageMenu(screen);
        FromStart.tapInDialog(menu, screen.getString(R.string.MANAGE_TABS));
        PortfolioPagesEditActivity editor = FromStart.open(screen, PortfolioPagesEditActivity.class);
        View list = editor.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        FromStart.tapIn(list, orders);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        FromStart.waitFor("the orders tab gone", () -> {
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 800, 2000);
            return !FromStart.shownTexts(screen).contains(orders);
        });
        assertTrue(FromStart.shownTexts(screen).contains(PortfolioPages.OPTIONS.title()));
    }
}
