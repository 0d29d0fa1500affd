package cylerel.activity.contractdetails4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import control.Control;
import cylerel.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import cylerel.activity.contractdetails4.section.crypto.ContractDetails4ClarificationSectionFragment;
import cylerel.app.R;
import cylerel.chart.FullScreenChartActivity;
import cylerel.shared.chart.ChartPaintData;
import cylerel.shared.chart.ChartView;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import timeseries.TickSeries;

/**
 * From the start with the new contract details: trader opens MSFT from the watchlist; its chart section draws the
 * server's bars of the default period, a tap on "1 week" redraws it with the week's bars, and a tap on the chart
 * opens the full-screen chart, which draws them too.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsActivity4ChartTest extends FromStartServerTest {
    private static final long MINUTE = 60000L;
    private static final long DAY = 24 * 60 * MINUTE;

    /** No chart period left picked by an earlier test, nor by this one for the next; the native full-screen chart chosen. */
    @Before
    @After
    public void defaultChartPeriod() {
        PersistentConfig.instance.setChartPeriod(null);
        PersistentConfig.instance.setDefaultFullChartPeriod(null);
        PersistentConfig.instance.setTradingViewChart(false);
    }

    @After
    public void settingOff() {
        UserPersistentStorage settings = Control.getInstance().getSettings();
        if (settings != null) {
            UserPersistentStorage.getPrefsOf(settings).putBoolean("NEW_CONTRACT_DETAILS", false);
        }
    }

    /** The bars the shown chart view draws, once they span between minSpan and maxSpan (ms, first to last bar). */
    private static TickSeries drawnBars(ChartView chart, long minSpan, long maxSpan) throws Exception {
        return FromStart.waitFor("a chart drawn with bars spanning " + minSpan / MINUTE + " to " + maxSpan / MINUTE + " minutes", () -> {
            ChartPaintData data = chart.getChartPaintData();
            if (!chart.isShown() || data == null || data.getOutput() == null) {
                return null;
            }
            chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
            TickSeries bars = data.getOutput().chartData().tickSeries();
            long span = bars.size() > 1 ? bars.tick(bars.size() - 1).time() - bars.tick(0).time() : 0;
            // the view painted them: the painted price scale reads prices
            return span >= minSpan && span <= maxSpan && data.getOutput().priceAt(0.5f) != null ? bars : null;
        });
    }

    @Test
    public void chartDrawsTheServersBarsRedrawsThemForAnotherPeriodAndFullScreen() throws Exception {
        ContractDetailsActivity4 details = ContractDetails4TabsFromStartTest.openMsftFromTheWatchlist();
        Fragment section = details.getSupportFragmentManager().findFragmentById(R.id.cd4_chart_section);
        assertTrue(section instanceof ContractDetails4ChartSectionFragment);
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.cd4_clarification_section)
                instanceof ContractDetails4ClarificationSectionFragment);
        ChartView chart = FromStart.find(section.getView(), ChartView.class);

        // the default period, two hours: the server's five-minute bars
        TickSeries twoHours = drawnBars(chart, MINUTE, 2 * 60 * MINUTE);
        assertEquals(5 * MINUTE, twoHours.tick(1).time() - twoHours.tick(0).time());

        FromStart.tap(details, "1 week");
        drawnBars(chart, 2 * DAY, 7 * DAY);

        chart.performClick();
        FullScreenChartActivity fullScreen = FromStart.open(details, FullScreenChartActivity.class);
        ChartView fullChart = FromStart.waitFor("the full-screen chart", () -> FromStart.find(fullScreen.findViewById(R.id.chart_container), ChartView.class));
        drawnBars(fullChart, 2 * DAY, 7 * DAY);
    }
}
