package cylerel.activity.contractdetails4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.AccountSession;
import app.login.FromStart;
import app.login.FromStartServerTest;
import control.Control;
import control.LogoutReason;
import control.Record;
import app.contract.SecType;
import column.WebAppColumnsDescriptorWrapper;
import cylerel.activity.columnchooser.WebAppColumnsChooserActivity;
import cylerel.activity.contractdetails4.mktpanel.ContractDetails4MktDataFragment;
import cylerel.activity.contractdetails4.section.ContractDetails4AskIbotSectionFragment;
import cylerel.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.activity.quotes.BaseRegularQuotesFragment;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;
import cylerel.shared.app.LogoutHelper;
import cylerel.shared.persistent.UserPersistentStorage;
import quotes.QuotesRow;
import strings.ResourceStrings;

/**
 * From the start with the user's "new contract details" setting on (TwsPlatformBridge.contractDetailsActivity reads
 * it; no settings screen writes it, so the test stores it): a watchlist row opens ContractDetailsActivity4, whose
 * tabs (ContractDetailsFragment4) show the contract's tab sections: its live orders (a tap opens the order's sheet),
 * and Ask IBot, which opens the
 * chat about the contract.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDetails4TabsFromStartTest extends FromStartServerTest {
    public ContractDetails4TabsFromStartTest() {
        // a working MSFT order of the trader's account for the Orders tab
        super("order U200001 272093 B 10 LMT 300 GTC");
    }

    @After
    public void settingOff() {
        UserPersistentStorage settings = Control.getInstance().getSettings();
        if (settings != null) {
            UserPersistentStorage.getPrefsOf(settings).putBoolean("NEW_CONTRACT_DETAILS", false);
        }
    }

    /** Logs in as trader with the setting on, opens the watchlist and taps MSFT's row twice (expand, then open). */
    public static ContractDetailsActivity4 openMsftFromTheWatchlist() throws Exception {
        // stubs/server/data.txt: watchlist trader $Favorites,272093@NASDAQ,8314@NYSE
        return openFromTheWatchlist("trader", "secret42");
    }

    /** Logs in as the user with the setting on, opens the watchlist and taps its first row twice (expand, then open). */
    public static ContractDetailsActivity4 openFromTheWatchlist(String user, String password) throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen(user, password), AppServices.getRouter().quotesFragment());
        UserPersistentStorage.getPrefsOf(Control.getInstance().getSettings()).putBoolean("NEW_CONTRACT_DETAILS", true);
        assertEquals(ContractDetailsActivity4.class, AppServices.getRouter().contractDetailsActivity());
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        QuotesRow first = FromStart.waitFor("the quote in the page's first row", () -> {
            QuotesRow row = page.getCurrentAdapter() != null && !page.getCurrentAdapter().rows().isEmpty() ? page.getCurrentAdapter().rows().get(0) : null;
            Record record = row != null ? row.quoteRecord() : null;
            return record != null && record.lastPrice() != null ? row : null;
        });
        page.contractRowClicked(first, page.getCurrentAdapter(), 0);
        page.contractRowClicked(first, page.getCurrentAdapter(), 0);
        return FromStart.open(screen, ContractDetailsActivity4.class);
    }

    /** The chart section's period buttons read as the chart settings mean them: "1m" is a month. */
    @Test
    public void chartPeriodsShowTheirSpans() throws Exception {
        ContractDetailsActivity4 details = openMsftFromTheWatchlist();
        FromStart.waitForText(details, "1 month");
        assertFalse(FromStart.shownTexts(details).toString(), FromStart.shownTexts(details).contains("1 min"));
    }

    /** Hedger's AAPL, picked in the trade launchpad's search: add-to-watchlist puts it on hedger's watchlist page (ES). */
    @Test
    public void addToWatchlistPutsTheContractOnTheWatchlistPage() throws Exception {
        RootContainerActivity quotes = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().quotesFragment());
        UserPersistentStorage.getPrefsOf(Control.getInstance().getSettings()).putBoolean("NEW_CONTRACT_DETAILS", true);
        FromStart.waitForText(quotes, "ES");
        RootContainerActivity watchlist = addAaplToTheWatchlist(quotes);
        FromStart.waitFor("AAPL on the watchlist page", () -> FromStart.shownTexts(watchlist).containsAll(List.of("ES", "AAPL")));
    }

    /** The same with the Watchlist not opened yet in the session: AAPL goes onto hedger's stored page (ES) all the same. */
    @Test
    public void addToWatchlistBeforeTheWatchlistWasOpenedPutsTheContractOnTheUsersPage() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("hedger", "hedge55");
        UserPersistentStorage.getPrefsOf(Control.getInstance().getSettings()).putBoolean("NEW_CONTRACT_DETAILS", true);
        RootContainerActivity watchlist = addAaplToTheWatchlist(main);
        FromStart.waitFor("AAPL on the watchlist page", () -> FromStart.shownTexts(watchlist).containsAll(List.of("ES", "AAPL")));
    }

    /** Trader's Watchlist opened, trader logs out and hedger logs in: hedger's AAPL goes onto hedger's page (ES), not trader's (MSFT). */
    @Test
    public void afterAnotherUsersSessionAddToWatchlistUsesTheUsersOwnPage() throws Exception {
        RootContainerActivity traders = FromStart.openPage(FromStart.mainScreen("trader", "secret42"), AppServices.getRouter().quotesFragment());
        FromStart.waitForText(traders, "MSFT");
        LogoutHelper.logout(LogoutReason.USER);
        FromStart.waitFor("logged out", () -> !AccountSession.getInstance().isLoggedIn());
        // the login screen opens over a cleared task: trader's Watchlist closes
        traders.finish();
        FromStart.backToUnfinished();
        NavMenuBlankActivity main = FromStart.mainScreen("hedger", "hedge55");
        UserPersistentStorage.getPrefsOf(Control.getInstance().getSettings()).putBoolean("NEW_CONTRACT_DETAILS", true);
        RootContainerActivity watchlist = addAaplToTheWatchlist(main);
        FromStart.waitFor("AAPL on hedger's page", () -> FromStart.shownTexts(watchlist).containsAll(List.of("ES", "AAPL")));
        assertFalse(FromStart.shownTexts(watchlist).toString(), FromStart.shownTexts(watchlist).contains("MSFT"));
    }

    /** Trade launchpad -> its stock scanner -> AAPL's details -> add to watchlist -> back -> the Watchlist. */
    private static RootContainerActivity addAaplToTheWatchlist(android.app.Activity from) throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(from, AppServices.getRouter().tradeLaunchpadFragment());
        QueryContractActivity search = cylerel.activity.tradelaunchpad.TradeLaunchpadFromStartTest.stockScanner(launchpad);
        View aapl = FromStart.waitFor("AAPL among the scanner's rows", () -> {
            OptionChainFromStartTest.layOut(search);
            return OptionChainFromStartTest.find(search.getWindow().getDecorView(), "AAPL");
        });
        ((ListView) aapl.getParent()).performItemClick(aapl, ((ListView) aapl.getParent()).getPositionForView(aapl), 0);
        ContractDetailsActivity4 details = FromStart.open(search, ContractDetailsActivity4.class);
        FromStart.tap(details.tradePanel().view().findViewById(R.id.add_to_watchlist));
        FromStart.tap(details.getTwsToolbar().getNavigationView());
        return FromStart.openPage(launchpad, AppServices.getRouter().quotesFragment());
    }

    /** The tab page of that class once its view is made. */
    private static <F extends Fragment> F page(Fragment tabs, Class<F> type) throws Exception {
        return FromStart.waitFor(type.getSimpleName() + " page", () -> {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    return type.cast(f);
                }
            }
            return null;
        });
    }

    @Test
    public void tabsShowTheContractsOrdersAndAskIbotWhichOpensTheChatAboutIt() throws Exception {
        ContractDetailsActivity4 details = openMsftFromTheWatchlist();
        Fragment tabs = details.getSupportFragmentManager().findFragmentById(R.id.cd4_tabs);
        assertTrue(tabs instanceof ContractDetailsFragment4);
        TabLayout strip = tabs.getView().findViewById(R.id.under_lying_tab_layout);
        ViewPager2 pager = tabs.getView().findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals("Orders", String.valueOf(strip.getTabAt(0).getText()));
        assertEquals("Ask IBot", String.valueOf(strip.getTabAt(1).getText()));

        // Orders tab: the contract's live orders, as the server has them
        ContractDetails4OrdersSectionFragment orders = page(tabs, ContractDetails4OrdersSectionFragment.class);
        ListView list = orders.getView().findViewById(R.id.live_orders_list);
        TextView title = FromStart.waitFor("MSFT's order in the Orders tab", () -> {
            View row = list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list.getAdapter().getView(0, null, list) : null;
            TextView t = row != null ? row.findViewById(R.id.order_row_title) : null;
            return t != null && t.getText().toString().startsWith("BUY 10") ? t : null;
        });
        assertTrue(title.getText().toString().contains("MSFT"));
        // a tap on the working order opens its order sheet in the tab
        list.performItemClick(null, 0, 0);
        FromStart.waitFor("the order's sheet", () -> orders.getChildFragmentManager().findFragmentByTag("ORDER_SHEET"));

        strip.getTabAt(1).select();
        ContractDetails4AskIbotSectionFragment page = page(tabs, ContractDetails4AskIbotSectionFragment.class);
        page.getView().findViewById(R.id.ask_ibot_button).performClick();
        Intent chat = FromStart.nextStarted(details, AppServices.getRouter().ibBotActivity());
        assertEquals("QuoteDetails", chat.getStringExtra("cylerel.ibot.source"));
        assertTrue(chat.getStringExtra("cylerel.activity.conidExchange").startsWith("272093"));
    }

    /**
     * The market data panel above the chart: its first tab is named for the contract's kind, and since the columns
     * descriptor the server sent at login (35=WJ) lists stocks, its customize button shows and opens the column
     * chooser on the contract's stock layout (the watchlist's rows ask for their contract's kind).
     */
    @Test
    public void marketDataPanelOpensTheColumnChooserForTheContractsKind() throws Exception {
        ContractDetailsActivity4 details = openMsftFromTheWatchlist();

        assertTrue(WebAppColumnsDescriptorWrapper.isSupported(SecType.STOCK));
        Fragment panel = details.getSupportFragmentManager().findFragmentById(R.id.cd4_mkt_data_section);
        assertTrue(panel instanceof ContractDetails4MktDataFragment);
        TabLayout kinds = panel.getView().findViewById(R.id.under_lying_tab_layout);
        assertEquals(SecType.STOCK.getCustomName(), String.valueOf(kinds.getTabAt(0).getText()));
        View customize = panel.getView().findViewById(R.id.open_market_data_customization);
        assertTrue(customize.isShown());
        customize.performClick();
        Intent chooser = FromStart.nextStarted(details, WebAppColumnsChooserActivity.class);
        assertEquals("contract." + SecType.STOCK.webAppColumnsKey(), chooser.getStringExtra("cylerel.layout_id"));
        assertEquals(ResourceStrings.get(R.string.CUSTOMIZE_METRICS), chooser.getStringExtra("cylerel.activity.title"));
    }

    /** The market data panel shows a value for each of its default columns: the day's Open and High too. */
    @Test
    public void marketDataPanelShowsTheDaysOpenAndHigh() throws Exception {
        ContractDetailsActivity4 details = openMsftFromTheWatchlist();
        androidx.recyclerview.widget.RecyclerView grid = details.findViewById(R.id.market_data_list);
        for (String name : List.of("Open", "High")) {
            FromStart.waitFor(name + "'s value in the panel", () -> {
                // the grid scrolls its last row into view, as a swipe up does where the screen leaves it too short
                grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    android.view.ViewGroup cell = (android.view.ViewGroup) grid.getChildAt(i);
                    TextView value = (TextView) cell.getChildAt(1);
                    if (cell.isShown() && name.contentEquals(((TextView) cell.getChildAt(0)).getText())) {
                        return value.isShown() && value.getText().toString().matches("[0-9.,]+");
                    }
                }
                return false;
            });
        }
    }

    /**
     * A futures option's market data panel offers its underlying, the future its futures-option underlying field names
     * (here ES, stubs/server/data.txt: contract 495512557 ES FUT CME): a tap on the underlying's price panel opens ES's
     * contract details.
     */
    @Test
    public void underlyingPricePanelOfAFuturesOptionOpensItsFuture() throws Exception {
        ContractDetailsActivity4 details = openMsftFromTheWatchlist();
        ContractDetails4MktDataFragment panel = (ContractDetails4MktDataFragment) details.getSupportFragmentManager().findFragmentById(R.id.cd4_mkt_data_section);
        // the shown contract's record reads as a futures option on ES
        panel.fragmentLogic().getRecord().update(java.util.Map.of(fields.FieldIds.SEC_TYPE, SecType.FUTURES_OPTIONS.getCode(),
                fields.FieldIds.FOP_UNDERLYING_CONID, "495512557@CME"));
        TabLayout kinds = panel.getView().findViewById(R.id.under_lying_tab_layout);
        FromStart.waitFor("the underlying's tab", () -> kinds.isShown() && kinds.getTabCount() > 1);
        FromStart.tap(kinds.getTabAt(1).view);
        FromStart.tap(panel.getView().findViewById(R.id.under_lying_contract_sub_price_panel));
        Intent future = FromStart.waitFor("contract details started", () -> FromStart.nextStarted(details, ContractDetailsActivity4.class));
        assertEquals(495512557, contractdetails.ContractDetailsData.fromIntent(future).conidExchange().conid());
    }
}
