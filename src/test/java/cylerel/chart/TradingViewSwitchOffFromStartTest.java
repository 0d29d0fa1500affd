package cylerel.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.contractdetails4.ContractDetails4TabsFromStartTest;
import cylerel.activity.contractdetails4.ContractDetailsActivity4;
import cylerel.app.R;
import cylerel.shared.chart.ChartView;
import cylerel.shared.persistent.PersistentConfig;

/**
 * From the start, trader (whose logins offer the TradingView chart, stubs/server/data.txt) opens MSFT from the
 * watchlist and its full-screen chart, the TradingView chart. Switching it off asks first: "Go back" keeps the
 * TradingView chart with its switch on; "I am sure" turns it off and the native chart shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingViewSwitchOffFromStartTest extends FromStartServerTest {

    @Before
    public void tradingViewChartChosen() {
        // precondition: the stored choice is the TradingView chart (the app's default)
        PersistentConfig.instance.setTradingViewChart(true);
        PersistentConfig.instance.setShowFullScreenTvChartTooltip(false);
    }

    @After
    public void settingsBack() {
        PersistentConfig.instance.setTradingViewChart(false);
    }

    @Test
    public void goBackKeepsTheTradingViewChartAndIAmSureShowsTheNativeChart() throws Exception {
        ContractDetailsActivity4 details = ContractDetails4TabsFromStartTest.openMsftFromTheWatchlist();
        FromStart.tap(FromStart.waitFor("the chart section's chart", () -> FromStart.find(details.getWindow().getDecorView(), ChartView.class)));
        FullScreenChartActivity tvChart = FromStart.open(details, FullScreenChartActivity.class);
        SwitchCompat tvSwitch = tvChart.findViewById(R.id.tv_mode);
        assertTrue(tvSwitch.isChecked());

        FromStart.tap(tvSwitch);
        Dialog question = shownQuestion(null);
        assertEquals(List.of("Tv chart off confirm", "Go back", "I am sure"), FromStart.shownTexts(question));
        FromStart.tapInDialog(question, "Go back");
        FromStart.waitFor("the switch on again", tvSwitch::isChecked);
        assertFalse(tvChart.isFinishing());

        FromStart.tap(tvSwitch);
        FromStart.tapInDialog(shownQuestion(question), "I am sure");
        FullScreenChartActivity nativeChart = FromStart.open(tvChart, FullScreenChartActivity.class);
        FromStart.waitFor("the native chart", () -> FromStart.find(nativeChart.findViewById(R.id.chart_container), ChartView.class));
        assertEquals(View.VISIBLE, nativeChart.findViewById(R.id.full_screen_chart).getVisibility());
        assertFalse(((SwitchCompat) nativeChart.findViewById(R.id.tv_mode)).isChecked());
    }

    /** The confirmation shown now, other than the earlier one. */
    private static Dialog shownQuestion(Dialog earlier) throws Exception {
        return FromStart.waitFor("the switch-off confirmation", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != earlier && d.isShowing() ? d : null;
        });
    }
}
