package cylerel.activity.contractdetails4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cylerel.activity.contractdetails2.ContractDetailsScreen;
import cylerel.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import cylerel.activity.contractdetails4.section.crypto.ContractDetails4ClarificationSectionFragment;
import cylerel.app.R;
import cylerel.chart.FullScreenChartActivity;
import cylerel.shared.chart.ChartView;

/** The new contract details screen shows the contract's chart and clarification sections; a tap on the chart opens the full-screen chart. */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsActivity4ChartTest extends ContractDetailsScreen {

    private static ChartView findChart(View v) {
        if (v instanceof ChartView) {
            return (ChartView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ChartView c = findChart(g.getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    public void chartTapOpensTheFullScreenChart() {
        ContractDetailsActivity4 activity = show(ContractDetailsActivity4.class, "265598@NASDAQ");

        Fragment section = activity.getSupportFragmentManager().findFragmentById(R.id.cd4_chart_section);
        assertTrue(section instanceof ContractDetails4ChartSectionFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cd4_clarification_section)
                instanceof ContractDetails4ClarificationSectionFragment);
        ChartView chart = findChart(section.getView());
        assertNotNull(chart);

        chart.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FullScreenChartActivity.class.getName(), started.getComponent().getClassName());

        // the full-screen chart opens for the same contract with the native chart in its container
        FullScreenChartActivity fullScreen = Robolectric.buildActivity(FullScreenChartActivity.class, started).setup().get();
        assertTrue(((ViewGroup) fullScreen.findViewById(R.id.chart_container)).getChildCount() > 1);
        assertNotNull(FullScreenChartActivity.getCdData(fullScreen));
    }
}
