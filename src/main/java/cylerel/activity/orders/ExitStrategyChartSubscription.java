/*
 * Sets up a chart subscription in exit-strategy chart mode whose time-series key comes from the
 * current record and contract, and whose save hooks do nothing.
 */
package cylerel.activity.orders;

import app.contract.ConidExchange;

import control.Record;

import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.chart.ChartConfigMapper;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartView;
import cylerel.shared.persistent.PersistentConfig;

import history.TimeSeriesPan;

import chart.ChartSettings;
import chart.ChartType;
import chartdata.TimeSeriesKey;

public class ExitStrategyChartSubscription extends ChartSubscription {

    public ExitStrategyChartSubscription(LifecycleDelegatingActivity act) {
        super(act, true, new ChartModel(ChartView.Mode.exitStrategy));
    }

    /**
     * Overridden with an empty body, so calls to save a key store nothing for this subscription.
     */
    @Override
    public void saveTimeSeriesKey(String s) {
        // Intentionally empty.
    }

    @Override
    public void saveSubscription(TimeSeriesKey timeSeriesKey) {
        // Intentionally empty.
    }

    @Override
    public TimeSeriesKey buildTimeSeriesKey(Record currentRecord, ConidExchange currentContract) {
        String currentSymbol = currentRecord.getSymbol();
        ChartSettings chartSettings = currentRecord.getChartSettings();
        // Orth is used only when the persistent config turns it on and the record's chart settings
        // support it; either one being false gives a non-orth key.
        boolean isOrth = PersistentConfig.instance.isChartOrth() && chartSettings.isOrthSupported();
        // The interval is looked up in the record's chart settings by the current symbol.
        String interval = chartSettings.getKeyFor(currentSymbol);

        // Only the contract, interval, orth flag and symbol-mapped config vary; the chart type,
        // pan and the other fields are fixed.
        return new TimeSeriesKey(
                currentContract, interval, "2m", null, ChartType.DEFAULT, null,
                null, null, isOrth, ChartConfigMapper.map(currentSymbol), TimeSeriesPan.NONE);
    }

    @Override
    public String createHandlerName() {
        return "ExitStrategyChartSubscription";
    }
}
