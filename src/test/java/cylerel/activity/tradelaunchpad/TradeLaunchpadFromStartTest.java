package cylerel.activity.tradelaunchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.ccpcloud.ScannersLibraryWebAppFragment;
import cylerel.activity.ccpcloud.ScannersLibraryWebAppSubscription;
import cylerel.activity.ccpcloud.ScannersWebAppActivity;
import cylerel.activity.contractdetails2.ContractDetailsActivity2;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.optionwizard.TwsOptionWizardWebAppActivity;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.activity.portfolio.ia.IAOpenAccountActivity;
import cylerel.activity.quotes.QuotesFromScannerActivity;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.activity.webdrv.restapiwebapp.am.Gen2WebViewActivity;
import cylerel.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import cylerel.app.R;
import cylerel.impact.search.scanner.ScannerType;
import strings.ResourceStrings;

/** From the start: the drawer's Toolbox opens the trade launchpad page, whose Advanced Scanner tool opens the scanner library and whose search bar the contract search. */
@RunWith(RobolectricTestRunner.class)
public class TradeLaunchpadFromStartTest extends FromStartServerTest {
    @Test
    public void advancedScannerOpensTheScannerWebApp() throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().tradeLaunchpadFragment());
        FromStart.tap(launchpad, ResourceStrings.getString(R.string.TOOLBOX_ADVANCED_SCANNER));
        ScannersWebAppActivity screen = FromStart.open(launchpad, ScannersWebAppActivity.class);
        ScannersLibraryWebAppFragment scanners = FromStart.waitFor("the scanner library web app", screen::fragment);
        FromStart.waitFor("the scanner library shown", () -> scanners.isResumed() && scanners.getView().isShown());
        assertTrue(String.valueOf(scanners.getSubscription()), scanners.getSubscription() instanceof ScannersLibraryWebAppSubscription);
    }

    /**
     * With the pin-required feature (the library's scans need it), the library's page loads from the server's web-app
     * address; a one-time stock scan it asks through its bridge ($app) runs on the server (35=SC) and opens its
     * results as the quotes list.
     */
    @Test
    public void aScanThePageAsksOpensItsResults() throws Exception {
        server.switchOn("pinRequired");
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().tradeLaunchpadFragment());
        FromStart.tap(launchpad, ResourceStrings.getString(R.string.TOOLBOX_ADVANCED_SCANNER));
        ScannersWebAppActivity screen = FromStart.open(launchpad, ScannersWebAppActivity.class);
        ShadowWebView page = Shadows.shadowOf((WebView) FromStart.waitFor("the library's web view", () -> screen.findViewById(R.id.webview)));
        FromStart.waitFor("the library page loaded from the server", () -> ("http://127.0.0.1:" + server.port() + "/webapp/library.html").equals(page.getLastLoadedUrl()));
        FromStart.pageSends(page, "{\"action\":\"ready\"}");
        FromStart.pageSends(page, "{\"action\":\"run_scanner\",\"data\":{\"id\":\"1\",\"subscribe\":false,"
                + "\"snapshot\":{\"scanCode\":\"MOST_ACTIVE\",\"instrument\":\"STK\",\"location\":\"STK.US.MAJOR\"}}}");
        QuotesFromScannerActivity results = FromStart.open(screen, QuotesFromScannerActivity.class);
        for (String symbol : new String[] {"MSFT", "TSLA", "IBM", "AAPL"}) {
            FromStart.waitForText(results, symbol);
        }
    }

    /**
     * The page's search bar opens the contract search; its stock scanner tab names the most active stocks by their
     * symbols (hedger's session has seen none of them before), and a tap on a row picks that contract.
     */
    @Test
    public void theSearchsStockScannerNamesItsContracts() throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().tradeLaunchpadFragment());
        QueryContractActivity search = stockScanner(launchpad);
        View msft = FromStart.waitFor("the scanner's rows named by symbol", () -> {
            OptionChainFromStartTest.layOut(search);
            return FromStart.shownTexts(search).containsAll(List.of("MSFT", "TSLA", "IBM", "AAPL"))
                    ? OptionChainFromStartTest.find(search.getWindow().getDecorView(), "MSFT") : null;
        });
        ListView rows = (ListView) msft.getParent();
        rows.performItemClick(msft, rows.getPositionForView(msft), 0);
        ContractDetailsActivity2 details = FromStart.open(search, ContractDetailsActivity2.class);
        assertEquals("272093@NASDAQ", details.record().conidExch());
    }

    /** The page's search bar -> the contract search -> its stock scanner tab. */
    public static QueryContractActivity stockScanner(RootContainerActivity launchpad) throws Exception {
        FromStart.tap(FromStart.waitFor("the search bar", () -> {
            OptionChainFromStartTest.layOut(launchpad);
            return launchpad.findViewById(R.id.search_symbols);
        }));
        QueryContractActivity search = FromStart.open(launchpad, QueryContractActivity.class);
        FromStart.tap(search, ResourceStrings.getString(ScannerType.STOCKS.getM_titleStringId()));
        return search;
    }

    /** Crypto Plus opens its portal page in the web page screen, from the server's address for it, signed on as the user. */
    @Test
    public void cryptoPlusOpensItsPortalPage() throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().tradeLaunchpadFragment());
        tapTool(launchpad, R.string.TOOLBOX_CRYPTO_PLUS);
        Gen2WebViewActivity screen = FromStart.open(launchpad, Gen2WebViewActivity.class);
        ShadowWebView page = Shadows.shadowOf((WebView) FromStart.waitFor("the page's web view", () -> screen.findViewById(R.id.webview)));
        FromStart.waitFor("the portal page loaded from the server", () -> String.valueOf(page.getLastLoadedUrl())
                .matches("http://127\\.0\\.0\\.1:" + server.port() + "/webapp/trading_permissions/crypto_plus\\?sso=.+&user=hedger"));
    }

    /** Portfolios opens the account application's portal page in the web page screen, from the server's address, signed on as the user. */
    @Test
    public void portfoliosOpensItsPortalPage() throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().tradeLaunchpadFragment());
        tapTool(launchpad, R.string.TOOLBOX_IA_PORTFOLIOS);
        IAOpenAccountActivity opener = FromStart.open(launchpad, IAOpenAccountActivity.class);
        Gen2WebViewActivity screen = FromStart.open(opener, Gen2WebViewActivity.class);
        ShadowWebView page = Shadows.shadowOf((WebView) FromStart.waitFor("the page's web view", () -> screen.findViewById(R.id.webview)));
        FromStart.waitFor("the portal page loaded from the server", () -> String.valueOf(page.getLastLoadedUrl())
                .matches("http://127\\.0\\.0\\.1:" + server.port() + "/webapp/ia/open_account\\?source=mobile_trade&sso=.+&user=hedger"));
    }

    /** Option Wizard asks for the underlying; the wizard's title bar then names it and the lowest strike of its chain. */
    @Test
    public void optionWizardsTitleNamesTheUnderlyingAndItsLowestStrike() throws Exception {
        TwsOptionWizardWebAppActivity wizard = optionWizardOnMsft(FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().tradeLaunchpadFragment()));
        // stubs/server/data.txt: MSFT closes at 410.20, its chain's strikes 5 apart from 385
        FromStart.waitForText(wizard, "MSFT \\$385");
    }

    /** The wizard opened again for the same underlying: its title bar names it again. */
    @Test
    public void optionWizardOpenedAgainNamesTheUnderlyingAgain() throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().tradeLaunchpadFragment());
        for (int time = 0; time < 2; time++) {
            TwsOptionWizardWebAppActivity wizard = optionWizardOnMsft(launchpad);
            FromStart.waitForText(wizard, "MSFT \\$385");
            wizard.onBackPressed();
            FromStart.backToUnfinished();
        }
    }

    /** Tax Optimizer asks for the contract with the search screen; the picked stock opens the tax optimizer's own screen, its page named by the stock's conid. */
    @Test
    public void taxOptimizerOpensForThePickedContract() throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().tradeLaunchpadFragment());
        tapTool(launchpad, R.string.TOOLBOX_TAX_OPTIMIZER);
        QueryContractActivity search = FromStart.open(launchpad, QueryContractActivity.class);
        OptionChainFromStartTest.search(search, "MSFT", "MSFT");
        OptionChainFromStartTest.click(OptionChainFromStartTest.picks(search, "STK").get(0));
        TaxOptimizerWebAppActivity screen = FromStart.open(search, TaxOptimizerWebAppActivity.class);
        ShadowWebView page = Shadows.shadowOf((WebView) FromStart.waitFor("the page's web view", () -> screen.findViewById(R.id.webview)));
        FromStart.waitFor("the tax optimizer page loaded from the server", () -> String.valueOf(page.getLastLoadedUrl())
                .startsWith("http://127.0.0.1:" + server.port() + "/webapp/tax_optimizer?"));
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().matches(".*[?&]conid=272093(&.*)?"));
        assertTrue(!screen.isFinishing());
    }

    /** Option Wizard tapped on the launchpad, MSFT's stock picked in its search: the wizard's screen. */
    private static TwsOptionWizardWebAppActivity optionWizardOnMsft(RootContainerActivity launchpad) throws Exception {
        tapTool(launchpad, R.string.TOOLBOX_OPTION_WIZARD);
        QueryContractActivity search = FromStart.open(launchpad, QueryContractActivity.class);
        OptionChainFromStartTest.search(search, "MSFT", "MSFT");
        OptionChainFromStartTest.click(OptionChainFromStartTest.picks(search, "STK").get(1));
        return FromStart.open(search, TwsOptionWizardWebAppActivity.class);
    }

    /** Taps the toolbox tool once the laid-out page shows it. */
    private static void tapTool(RootContainerActivity launchpad, int name) throws Exception {
        View tool = FromStart.waitFor("the tool shown", () -> {
            OptionChainFromStartTest.layOut(launchpad);
            return OptionChainFromStartTest.find(launchpad.getWindow().getDecorView(), ResourceStrings.getString(name));
        });
        FromStart.tap((View) tool.getParent());
    }
}
