/*
 * Drives the option flows from the main screen. optionSearch taps Trade and then Options, types a
 * symbol and opens its result row. picks then collects that row's sibling views: index 0 is the
 * stock, 1 the options, 2 the combo. Each test then opens the wizard, the combo screen or, with
 * the shared legacy-chains flag on, the option chain. Almost every lookup first calls layOut,
 * which measures the decor view at a fixed size so isShown and list children are current. Strikes
 * are counted as plain-number texts minus those in the price panel above the chain.
 */
package cylerel.activity.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import app.login.FromStart;
import app.login.FromStartServerTest;
import chain.ChainSettingsLogic;
import cylerel.activity.combo.OptionChainActivity;
import cylerel.activity.combo.chainsettings.ChainSettingsActivity;
import cylerel.activity.combo.webapp.WebAppComboActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.optionwizard.TwsOptionWizardWebAppActivity;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;
import cylerel.shared.persistent.ChainSettingsRowData;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import strings.ResourceStrings;

/**
 * From the start: the navigation menu's Trade -> Options opens the option search; AAPL typed and its row opened shows
 * its picks (the stock, its options, its option combo). The options open the options wizard; the combo opens the
 * combo screen, or with the legacy option chains setting on, the option chain with the strikes of the default
 * expiration (35=OC, 35=OS).
 */
@RunWith(RobolectricTestRunner.class)
public class OptionChainFromStartTest extends FromStartServerTest {
    /**
     * The legacy chains flag lives on the shared PersistentConfig.instance, so it is switched off
     * after each test and later tests start without it.
     */
    @After
    public void legacyChainsOff() {
        PersistentConfig.instance.setShowLegacyOptionChains(false);
    }

    /**
     * The options pick (index 1) opens the wizard; its intent must carry the bare conid and the
     * symbol.
     */
    @Test
    public void optionsOfAPickedStockOpenTheOptionsWizard() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        QueryContractActivity search = optionSearch(main, "AAPL");
        List<View> picks = picks(search);
        // Picks are joined with single spaces; each shows its sec type, and both the options pick
        // and the combo pick show BAG.
        assertEquals("STK BAG BAG", texts(picks));
        picks.get(1).performClick();
        TwsOptionWizardWebAppActivity wizard = FromStart.open(main, TwsOptionWizardWebAppActivity.class);
        // Unlike the combo screen's extra checked further down, the wizard's conidExchange extra
        // has no exchange suffix.
        assertEquals("265598", wizard.getIntent().getStringExtra("cylerel.activity.conidExchange"));
        assertEquals("AAPL", wizard.getIntent().getStringExtra("cylerel.optionswizard.symbol"));
    }

    /** The options wizard loads its page from the server's web-app address; the page, once ready, gets its init (the underlying). */
    @Test
    public void theOptionsWizardsPageLoadsAndGetsItsInit() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        picks(optionSearch(main, "AAPL")).get(1).performClick();
        TwsOptionWizardWebAppActivity wizard = FromStart.open(main, TwsOptionWizardWebAppActivity.class);
        // The lambda keeps returning the WebView found under the wizard's decor, or null, and the
        // Robolectric shadow is taken from it to read loads and scripts.
        ShadowWebView page = Shadows.shadowOf(FromStart.waitFor("the wizard's web view", () -> FromStart.find(wizard.getWindow().getDecorView(), WebView.class)));
        // The expected address is built from the test server's port, so it matches whatever port
        // the server got.
        FromStart.waitFor("the wizard's page loaded", () -> ("http://127.0.0.1:" + server.port() + "/webapp/optionswizard.html").equals(page.getLastLoadedUrl()));
        // The page's ready message is posted as JSON; the init script is expected only after it.
        FromStart.pageSends(page, "{\"action\":\"ready\"}");
        // (?s) lets the dots cross line breaks, so init followed later by 265598 matches anywhere
        // in the last evaluated script.
        FromStart.waitFor("the page's init", () -> String.valueOf(page.getLastEvaluatedJavascript()).matches("(?s).*init.*265598.*"));
    }

    /**
     * The combo pick (index 2) with the default setting opens the combo screen, whose
     * conidExchange carries the exchange: 265598@NASDAQ.
     */
    @Test
    public void aPickedOptionComboOpensTheComboScreen() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        QueryContractActivity search = optionSearch(main, "AAPL");
        picks(search).get(2).performClick();
        WebAppComboActivity combo = FromStart.open(main, WebAppComboActivity.class);
        assertEquals("265598@NASDAQ", combo.getIntent().getStringExtra("cylerel.activity.conidExchange"));
        assertEquals("AAPL", combo.getIntent().getStringExtra("cylerel.activity.symbol"));
    }

    @Test
    public void withLegacyChainsTheComboOpensTheOptionChainWithTheStrikes() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        // The flag is set after the main screen is up but before the search, because the combo
        // pick reads it when clicked.
        PersistentConfig.instance.setShowLegacyOptionChains(true);
        QueryContractActivity search = optionSearch(main, "AAPL");
        picks(search).get(2).performClick();
        OptionChainActivity chain = FromStart.open(main, OptionChainActivity.class);
        // AAPL closes at 189.50: strikes 2.5 apart around 190
        FromStart.waitFor("the strikes of the default expiration", () -> {
            layOut(chain);
            List<String> shown = FromStart.shownTexts(chain);
            // With AAPL near 189.50 and strikes 2.5 apart, 190 is central, with 187.5 and 192.5
            // beside it; 11 strikes means five on each side of 190.
            return shown.contains("190") && shown.contains("187.5") && shown.contains("192.5") && strikesShown(chain) == 11;
        });
        // the price panel above the chain shows the underlying's last price (AAPL about 189.50)
        FromStart.waitFor("the underlying's last price in the chain's price panel", () -> {
            TextView last = chain.findViewById(R.id.lastText);
            String text = last == null ? "" : last.getText().toString();
            // The price must have a decimal point, and any value within 20 of 189.5 passes, so
            // 169.5 to 209.5 is accepted.
            return text.matches("\\d+\\.\\d+") && Math.abs(Double.parseDouble(text) - 189.5) < 20;
        });
    }

    @Test
    public void theStrategyBuilderCollectsTheTappedOptionsAsLegs() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        PersistentConfig.instance.setShowLegacyOptionChains(true);
        QueryContractActivity search = optionSearch(main, "AAPL");
        picks(search).get(2).performClick();
        OptionChainActivity chain = FromStart.open(main, OptionChainActivity.class);
        // Waiting for quoted calls first ensures the rows clicked below exist and carry prices.
        android.widget.ListView calls = quotedCalls(chain);
        // the strategy builder (its helper text), then the 190 and 195 calls
        chain.findViewById(R.id.strategy_builder_helper).performClick();
        FromStart.waitFor("the builder on", () -> chain.getSubscription().isComboMode());
        layOut(chain);
        // ListView children cover only visible rows, so the child index is the position minus the
        // first visible position. Position 5 of 11 is the 190 call.
        calls.performItemClick(calls.getChildAt(5 - calls.getFirstVisiblePosition()), 5, 5);
        // Position 7 is two strikes of 2.5 above 190, so the 195 call.
        calls.performItemClick(calls.getChildAt(7 - calls.getFirstVisiblePosition()), 7, 7);
        assertEquals(2, chain.getSubscription().getLegsHolder().getLegs().size());
        ViewGroup legs = chain.findViewById(R.id.combo_legs_holder);
        // callConidEx has the form conid@exchange; the part before '@' is what the first leg's row
        // must contain.
        String call190 = chain.getSubscription().pageTracker().currentPage().strikes().get(5).callConidEx();
        // The first leg row starts with "+1 ", one contract bought, and names the 190 call's
        // conid.
        FromStart.waitFor("the two legs' rows", () -> legs.getChildCount() == 2
                && ((TextView) legs.getChildAt(0)).getText().toString().startsWith("+1 ")
                && ((TextView) legs.getChildAt(0)).getText().toString().contains(call190.substring(0, call190.indexOf('@'))));
        // a tapped leg again leaves the strategy
        calls.performItemClick(calls.getChildAt(5 - calls.getFirstVisiblePosition()), 5, 5);
        // Tapping the 190 call again removes its leg, so two legs drop to one.
        assertEquals(1, chain.getSubscription().getLegsHolder().getLegs().size());
    }

    @Test
    public void turningTheBuilderOffWithLegsAsksFirst() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        PersistentConfig.instance.setShowLegacyOptionChains(true);
        QueryContractActivity search = optionSearch(main, "AAPL");
        picks(search).get(2).performClick();
        OptionChainActivity chain = FromStart.open(main, OptionChainActivity.class);
        android.widget.ListView calls = quotedCalls(chain);
        chain.findViewById(R.id.strategy_builder_helper).performClick();
        FromStart.waitFor("the builder on", () -> chain.getSubscription().isComboMode());
        layOut(chain);
        calls.performItemClick(calls.getChildAt(5 - calls.getFirstVisiblePosition()), 5, 5);
        assertEquals(1, chain.getSubscription().getLegsHolder().getLegs().size());
        // the builder's switch tapped off: a confirmation shows, and the builder keeps its leg until it is confirmed
        View builderSwitch = chain.findViewById(R.id.strategy_builder_switch);
        // A down and an up at the same instant at point (1,1) inside the switch make a tap through
        // its touch handling.
        long now = android.os.SystemClock.uptimeMillis();
        builderSwitch.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        builderSwitch.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        android.app.Dialog confirm = FromStart.shownDialog(chain);
        assertTrue(FromStart.shownTexts(confirm).contains(ResourceStrings.getString(R.string.STRATEGY_BUILDER_OFF)));
        // The dialog is left unanswered, so combo mode and the single leg must both still hold.
        assertTrue(chain.getSubscription().isComboMode());
        assertEquals(1, chain.getSubscription().getLegsHolder().getLegs().size());
    }

    @Test
    public void chainSettingsPickFewerStrikesAndTheChainShowsThem() throws Exception {
        // precondition: a session with the flag the chain's settings items ask for, and a chain setting the user made before
        server.switchOn("pinRequired");
        NavMenuBlankActivity main = FromStart.mainScreen();
        PersistentConfig.instance.setShowLegacyOptionChains(true);
        // A per-contract setting keyed by AAPL's conid stores DISPLAY as CP before the chain
        // opens.
        java.util.Map<String, String> stored = new java.util.HashMap<>();
        stored.put(ChainSettingsRowData.DISPLAY, "CP");
        UserPersistentStorage.getInstance().setParam("265598", stored);
        QueryContractActivity search = optionSearch(main, "AAPL");
        picks(search).get(2).performClick();
        OptionChainActivity chain = FromStart.open(main, OptionChainActivity.class);
        FromStart.waitFor("all eleven strikes", () -> {
            layOut(chain);
            return strikesShown(chain) == 11;
        });
        // the title bar's menu icon -> the page menu -> the chain setting's item -> the settings screen
        FromStart.tap(chain.findViewById(R.id.vertical_ellipsis_icon_id));
        // The menu item's label is the display setting's name and the calls/puts value joined by
        // ": ".
        FromStart.tapInDialog(FromStart.shownDialog(chain), ResourceStrings.getString(R.string.chain_settings_display) + ": "
                + ResourceStrings.getString(R.string.chain_settings_calls_puts));
        ChainSettingsActivity settings = FromStart.open(chain, ChainSettingsActivity.class);
        // Choosing 5 on the settings screen sets how many strikes the chain shows.
        FromStart.tap(settings, "5");
        // Leaving the settings screen must finish it with RESULT_OK.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(settings).getResultCode());
        // Robolectric does not pass the result back by itself, so the chain is handed the settings
        // screen's result code and intent here.
        Shadows.shadowOf(chain).receiveResult(settings.getIntent(), Shadows.shadowOf(settings).getResultCode(), Shadows.shadowOf(settings).getResultIntent());
        FromStart.backToUnfinished();
        // five strikes around the price: the outer ones are gone
        // five strikes now (of the eleven the server lists)
        FromStart.waitFor("five strikes", () -> {
            layOut(chain);
            return strikesShown(chain) == 5;
        });
        // The strikes choice goes to the global settings map, not only to the per-contract entry.
        assertEquals("5", UserPersistentStorage.getInstance().getSettingsMap().get(ChainSettingsRowData.STRIKES));
    }

    @Test
    public void chainSettingsKeepTheStoredStandardDeviationBesideTheStrikes() throws Exception {
        // precondition: a strikes choice and a standard deviation the user stored before
        server.switchOn("pinRequired");
        NavMenuBlankActivity main = FromStart.mainScreen();
        PersistentConfig.instance.setShowLegacyOptionChains(true);
        // The new map is a copy of the current global map, so its other entries are stored again
        // alongside the two added here.
        java.util.Map<String, String> global = new java.util.HashMap<>(UserPersistentStorage.getInstance().getSettingsMap());
        global.put(ChainSettingsRowData.STRIKES, "5");
        global.put(ChainSettingsLogic.STANDARD_DEVIATION, "1.5");
        UserPersistentStorage.getInstance().storeAllParams(global);
        QueryContractActivity search = optionSearch(main, "AAPL");
        picks(search).get(2).performClick();
        OptionChainActivity chain = FromStart.open(main, OptionChainActivity.class);
        FromStart.tap(chain.findViewById(R.id.vertical_ellipsis_icon_id));
        // The menu item's label is the custom standard deviation string formatted with 1.5, so the
        // stored value must already be in use.
        FromStart.tapInDialog(FromStart.shownDialog(chain), ResourceStrings.format(R.string.STANDARD_DEVIATION_CUSTOM, "1.5"));
        ChainSettingsActivity settings = FromStart.open(chain, ChainSettingsActivity.class);
        // the settings screen shows the stored standard deviation, and leaving it keeps it
        FromStart.waitFor("the standard deviation shown", () -> {
            layOut(settings);
            return FromStart.shownTexts(settings).contains("1.5");
        });
        settings.onBackPressed();
        // Backing out unchanged must leave 1.5 stored.
        assertEquals("1.5", UserPersistentStorage.getInstance().getSettingsMap().get(ChainSettingsLogic.STANDARD_DEVIATION));
    }

    /** How many strikes (texts that are plain numbers) the chain shows. */
    static int strikesShown(Activity chain) {
        // Counts every shown text that is a whole or decimal number; texts of exactly eight digits
        // are not counted.
        int n = 0;
        for (String t : FromStart.shownTexts(chain)) {
            if (t.matches("\\d+(\\.\\d+)?") && !t.matches("\\d{8}")) {
                n++;
            }
        }
        // the price panel above the chain (the underlying's prices and market data) shows no strikes
        n -= numbersIn(chain.findViewById(R.id.appBarLayout));
        return n;
    }

    /** The chain's calls, once the server quotes its options: the 190 call shows its bid x ask. */
    private static android.widget.ListView quotedCalls(OptionChainActivity chain) throws Exception {
        // Returns null until the flipper's current page has a left list of 11 rows whose row 5
        // reads like "1.20 x 1.25", and then returns that list.
        return FromStart.waitFor("the 190 call's quote", () -> {
            layOut(chain);
            android.widget.ViewFlipper pages = chain.findViewById(R.id.swipe_list);
            View page = pages != null ? pages.getCurrentView() : null;
            android.widget.ListView list = page != null ? page.findViewById(R.id.left_list) : null;
            return list != null && list.getCount() == 11 && String.valueOf(list.getItemAtPosition(5)).matches("\\d+\\.\\d+ x \\d+\\.\\d+") ? list : null;
        });
    }

    private static int numbersIn(View view) {
        // Counts this view if it is a shown TextView holding a plain number, then adds the counts
        // of all its descendants recursively.
        int n = view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().matches("\\d+(\\.\\d+)?") ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += numbersIn(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }

    /** Trade -> Options: the option search; the text typed and searched; its row opened. */
    static QueryContractActivity optionSearch(NavMenuBlankActivity main, String text) throws Exception {
        // Trade is tapped first so that its Options entry is there to tap.
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.TRADE));
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.NAV_MENU_OPTIONS));
        QueryContractActivity search = FromStart.open(main, QueryContractActivity.class);
        search(search, text, text);
        return search;
    }

    /** On the search screen: the text typed and searched (the keyboard's search key); the result row showing rowText opened. */
    public static void search(QueryContractActivity search, String text, String rowText) throws Exception {
        // The IME search action runs the search the way the keyboard's search key would.
        search.editor().setText(text);
        search.editor().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        View list = search.findViewById(R.id.type_ahead_result_list);
        View row = FromStart.waitFor(rowText + " among the search results", () -> {
            layOut(search);
            // The lambda gives null until the result list is shown and holds a shown view whose
            // text equals rowText exactly.
            return list.isShown() ? find(list, rowText) : null;
        });
        // The matching text view may have no click listener of its own; click climbs to the
        // ancestor that has one.
        click(row);
    }

    static List<View> picks(QueryContractActivity search) throws Exception {
        // Stock searches have STK as their first pick.
        return picks(search, "STK");
    }

    /** The opened result row's picks (one per kind of contract, showing its sec type; the first shows firstPick). */
    public static List<View> picks(QueryContractActivity search, String firstPick) throws Exception {
        View list = search.findViewById(R.id.type_ahead_result_list);
        return FromStart.waitFor("the picks of the opened row", () -> {
            layOut(search);
            // The row is located through its first pick's text; null keeps the waiting going until
            // the row has opened.
            View first = find(list, firstPick);
            if (first == null) {
                return null;
            }
            // Every child of the first pick's parent counts as a pick, in layout order.
            ViewGroup row = (ViewGroup) first.getParent();
            List<View> picks = new ArrayList<>();
            for (int i = 0; i < row.getChildCount(); i++) {
                picks.add(row.getChildAt(i));
            }
            return picks;
        });
    }

    public     static String texts(List<View> views) {
        List<String> t = new ArrayList<>();
        for (View v : views) {
            // Each view must be a TextView; any other view fails the cast.
            t.add(String.valueOf(((TextView) v).getText()));
        }
        return String.join(" ", t);
    }

    public static void layOut(Activity a) {
        View root = a.getWindow().getDecorView();
        // Measuring and laying out at an exact 1080 by 2000 px gives ListViews their row children
        // and updates what isShown reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2000);
    }

    public static void click(View v) {
        // Climbs from the view through its parents to the first one with a click listener; if none
        // has one, v ends as null.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("nothing to click");
        }
        v.performClick();
    }

    public static View find(View view, String text) {
        // Only shown TextViews whose whole text equals the given text match; a partial match does
        // not count.
        return FromStart.find(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
    }
}
