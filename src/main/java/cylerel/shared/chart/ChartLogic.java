package cylerel.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import contractdetails.ContractDetailsHolder;

import control.Record;

import cylerel.shared.activity.base.ChartSubscription;

/**
 * The native chart of a full-screen chart screen (a ChartActivityHost): the chart adapter in the
 * screen's chart container, fed by the screen's ChartSubscription. The chart's view state is kept
 * in the subscription across pause/resume; dialog 40 is the chart settings dialog.
 */
public class ChartLogic extends ChartPanelHolder {
    /** The chart settings dialog id (as the contract details chart section uses it). */
    public static final int CHART_SETTINGS_DIALOG = 40;

    private ChartActivityHost m_host;
    private Activity m_activity;

    /** The activity must be a ChartActivityHost: its subscription feeds the chart. */
    @Override
    public ContractDetailsHolder attach(Activity activity, View view) {
        m_host = (ChartActivityHost) activity;
        m_activity = activity;
        return super.attach(activity, view);
    }

    @Override
    public ChartAdapter createChartPanel(ViewGroup layout) {
        return createChartAdapter(layout);
    }

    /** The native chart-trader chart in the container; null leaves the container without a chart. */
    public ChartAdapter createChartAdapter(ViewGroup container) {
        return new ChartAdapter(m_activity, container, false, getHostActivity(), ChartView.Mode.chartTrader, getRecord());
    }

    @Override
    public ChartSubscription getHostActivity() {
        return m_host.getISubscription().getChartSubscription();
    }

    /** What the chart paints into: the chart adapter (null without a native chart). */
    public ChartRenderer getPaintCallback() {
        return getChartPanel();
    }

    public Dialog createDialog(int id, Bundle args) {
        if (id == CHART_SETTINGS_DIALOG && getChartPanel() != null) {
            return new ChartDialog(m_activity, getHostActivity());
        }
        return null;
    }

    public static void prepareDialog(int id, Dialog dialog) {
        if (id == CHART_SETTINGS_DIALOG && dialog instanceof ChartDialog) {
            ((ChartDialog) dialog).refresh();
        }
    }

    /** Keeps the chart's view state in the subscription. */
    public void pause() {
        ChartAdapter chart = getChartPanel();
        ChartSubscription cs = getHostActivity();
        if (chart != null && cs != null) {
            chart.saveChartState(cs.getViewState());
        }
    }

    /** Brings the kept view state back and shows loading until the chart's data comes. */
    public void resume() {
        ChartAdapter chart = getChartPanel();
        ChartSubscription cs = getHostActivity();
        if (chart != null && cs != null) {
            chart.restoreChartState(cs.getViewState());
            chart.updateProgressVisibility(true);
        }
    }

    /** A record update (it comes on the connection's thread): the chart panel takes it on the UI thread. */
    public void updateFromRecord(Record record) {
        Activity activity = m_activity;
        if (activity != null) {
            activity.runOnUiThread(() -> setRecord(record));
        } else {
            setRecord(record);
        }
    }
}
