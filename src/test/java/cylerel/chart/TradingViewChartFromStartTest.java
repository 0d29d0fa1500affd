package cylerel.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.contractdetails4.ContractDetails4TabsFromStartTest;
import cylerel.activity.contractdetails4.ContractDetailsActivity4;
import cylerel.activity.webdrv.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;

/**
 * From the start, with the server's TradingView charts on and the user's choice of the new contract details: trader
 * opens MSFT from the watchlist, taps its chart, and in the full-screen chart switches to the TradingView chart. The
 * screen comes back with the TradingView web app in place of the native chart; when the web app's page asks for the
 * symbol and then for its bars (through the page's bridge, as the TradingView page does), the app answers with
 * MSFT's data and the server's five-minute bars.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingViewChartFromStartTest extends FromStartServerTest {

    @Before
    public void nativeChartFirst() {
        server.switchOn("isTradingViewChartEnabled");
        PersistentConfig.instance.setShowFullScreenTvChartTooltip(false);
        PersistentConfig.instance.setTradingViewChart(false);
        // no full-screen chart left from an earlier test (its screen is never destroyed there; every full-screen
        // chart screen finds its subscription under this one key)
        app.login.AccountSubscriptionKeys.release(app.login.AccountSubscriptionKeys.fullScreenChart);
    }

    @After
    public void settingsBack() {
        PersistentConfig.instance.setTradingViewChart(false);
        UserPersistentStorage settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.prefs.putBoolean("NEW_CONTRACT_DETAILS", false);
        }
    }

    @Test
    public void theTradingViewSwitchShowsTheWebChartWhichGetsTheSymbolsDataAndBars() throws Exception {
        ContractDetailsActivity4 details = ContractDetails4TabsFromStartTest.openMsftFromTheWatchlist();
        View chart = FromStart.waitFor("the chart section's chart", () -> FromStart.find(details.getWindow().getDecorView(), cylerel.shared.chart.ChartView.class));
        chart.performClick();
        FullScreenChartActivity nativeChart = FromStart.open(details, FullScreenChartActivity.class);

        // the chart's record has the contract's symbol data (its underlying symbol) by now
        FromStart.waitFor("MSFT's symbol data", () -> details.findRecord().underlying());
        SwitchCompat tvSwitch = nativeChart.findViewById(R.id.tv_mode);
        assertTrue(tvSwitch.isShown());
        tvSwitch.setChecked(true);
        assertTrue(nativeChart.isFinishing());
        FullScreenChartActivity tvChart = FromStart.open(nativeChart, FullScreenChartActivity.class);
        TradingViewChartWebAppFragment web = FromStart.waitFor("the TradingView web app", () -> {
            TradingViewChartWebAppFragment f = (TradingViewChartWebAppFragment) tvChart.getSupportFragmentManager().findFragmentByTag(TradingViewChartWebAppFragment.TAG);
            return f != null && f.getView() != null ? f : null;
        });
        assertEquals(View.GONE, tvChart.findViewById(R.id.full_screen_chart).getVisibility());
        WebView webView = FromStart.find(web.getView(), WebView.class);
        assertNotNull(webView);

        // the page asks for its symbol through the bridge: MSFT's data, from the chart's record
        JSONObject symbol = ask(webView, "{\"action\":\"get_symbol_data\",\"data\":{\"requestID\":1}}", "symbol_data").getJSONObject("symbol_data");
        assertEquals("MSFT", symbol.getString("sym"));
        assertEquals("stock", symbol.getString("sym_type"));
        assertEquals("NASDAQ", symbol.getString("exch"));
        assertEquals("USD", symbol.getString("currency"));

        // then for its bars: the app asks the server for MSFT's history and hands the bars over
        JSONObject history = ask(webView, "{\"action\":\"get_md_history\",\"data\":{\"requestID\":2,\"period\":\"1d\",\"bar\":\"5min\",\"first_request\":1}}", "md_history");
        assertEquals(2, history.getInt("requestID"));
        org.json.JSONArray bars = history.getJSONObject("md_history").getJSONArray("data");
        assertTrue(bars.length() > 1);
        for (int i = 0; i < bars.length(); i++) {
            JSONObject bar = bars.getJSONObject(i);
            assertTrue(bar.toString(), bar.getDouble("l") <= Math.min(bar.getDouble("o"), bar.getDouble("c"))
                    && bar.getDouble("h") >= Math.max(bar.getDouble("o"), bar.getDouble("c")));
            if (i > 0) {
                // five-minute bars
                assertEquals(5 * 60 * 1000L, bar.getLong("t") - bars.getJSONObject(i - 1).getLong("t"));
            }
        }
    }

    /** The page's message through its bridge, and the data of the app's answer of that action. */
    private static JSONObject ask(WebView webView, String message, String answerAction) throws Exception {
        Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("$app");
        java.lang.reflect.Method post = bridge.getClass().getDeclaredMethod("sendJSON", String.class);
        post.setAccessible(true);
        post.invoke(bridge, message);
        // the app's messages to the page one at a time (the web view keeps only the last one evaluated)
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + FromStart.LIMIT_MS;
        java.util.List<String> seen = new java.util.ArrayList<>();
        while (System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(10);
                main.idleFor(Duration.ofMillis(10));
            } else {
                main.runOneTask();
            }
            String js = Shadows.shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("onNativeMessage(")) {
                String quoted = js.substring(js.indexOf("onNativeMessage(") + "onNativeMessage(".length(), js.lastIndexOf(')'));
                JSONObject answer = new JSONObject(new org.json.JSONTokener(quoted).nextValue().toString());
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(answer.optString("action"))) {
                    seen.add(answer.optString("action"));
                }
                if (answerAction.equals(answer.optString("action"))) {
                    return answer.getJSONObject("data");
                }
            }
        }
        throw new AssertionError("waited for the app's " + answerAction + " for the page; it sent " + seen);
    }
}
