package cylerel.chart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.contractdetails4.ContractDetails4TabsFromStartTest;
import cylerel.activity.contractdetails4.ContractDetailsActivity4;
import cylerel.app.R;
import strings.ResourceStrings;

/**
 * From the start, with the server's TradingView charts on and the user's choice of the new contract details: trader
 * opens MSFT from the watchlist, taps its chart, and the full-screen chart's first view shows its "new chart mode"
 * tooltip at the TradingView switch; once closed it is not shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenChartTooltipFromStartTest extends FromStartServerTest {
    @Before
    public void tradingViewChartOn() {
        server.switchOn("isTradingViewChartEnabled");
        // the chart's tooltip was never closed on this device
        cylerel.shared.persistent.PersistentConfig.instance.setShowFullScreenTvChartTooltip(true);
    }

    @Test
    public void firstFullScreenChartShowsTheNewChartModeTooltip() throws Exception {
        // precondition: the user chose the new contract details screen (a stored setting)
        ContractDetailsActivity4 details = ContractDetails4TabsFromStartTest.openMsftFromTheWatchlist();
        View chart = FromStart.waitFor("the chart section's chart", () -> FromStart.find(details.getWindow().getDecorView(), cylerel.shared.chart.ChartView.class));
        chart.performClick();
        FullScreenChartActivity fullScreen = FromStart.open(details, FullScreenChartActivity.class);
        PopupWindow bubble = FromStart.waitFor("the tooltip's bubble", () -> {
            PopupWindow p = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing() ? p : null;
        });
        List<String> texts = new ArrayList<>();
        collect(bubble.getContentView(), texts);
        assertTrue(texts.toString(), texts.contains(ResourceStrings.getString(R.string.NEW_CHART_MODE)));
        assertTrue(texts.toString(), texts.contains(ResourceStrings.getString(R.string.TRY_OUR_NEW_CHARTS)));
        assertTrue(fullScreen.findViewById(R.id.tv_mode).isShown());
        // a tap outside closes the bubble (it is outside-touchable): the chart shows it no more
        assertTrue(bubble.isOutsideTouchable());
        bubble.dismiss();
        assertFalse(cylerel.shared.persistent.PersistentConfig.instance.isShowFullScreenTvChartTooltip());
    }

    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
