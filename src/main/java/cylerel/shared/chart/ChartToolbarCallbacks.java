/*
 * Actions that the chart toolbar, labels and controls trigger on their owner.
 */
package cylerel.shared.chart;

import chart.ChartType;

public interface ChartToolbarCallbacks {

    ChartType getChartSubscription();

    void onToolbarRefresh();

    void onToolbarAction(String action);

    void showSettingsDialog();
}
