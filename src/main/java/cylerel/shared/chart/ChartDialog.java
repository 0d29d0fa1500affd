package cylerel.shared.chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import chart.ChartSettings;
import chart.ChartType;
import chartdata.TimeSeriesKey;

import control.Record;

import cylerel.app.R;
import cylerel.shared.activity.base.ChartSubscription;

import strings.ResourceStrings;

/**
 * The chart settings dialog (dialog 40 of a chart screen): the time periods the contract's chart
 * offers (ChartSettings for its symbol), the shown one checked; a pick reloads the chart with it.
 * Its button switches the chart between line and bars. refresh() marks the chart's current period
 * again before the dialog is shown anew.
 */
public class ChartDialog extends AlertDialog {
    private final ChartSubscription m_host;
    private final ListView m_list;
    private final ArrayAdapter<String> m_adapter;
    private final List<String> m_periods = new ArrayList<>();

    public ChartDialog(Activity activity, ChartSubscription host) {
        super(activity);
        m_host = host;
        setTitle(ResourceStrings.getString(R.string.PRICE_CHART_TXT));
        m_list = new ListView(activity);
        m_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        m_adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, m_periods);
        m_list.setAdapter(m_adapter);
        m_list.setOnItemClickListener((parent, view, position, id) -> {
            if (m_host != null && position < m_periods.size()) {
                m_host.updateTimePeriod(m_periods.get(position));
            }
            dismiss();
        });
        setView(m_list);
        setButton(BUTTON_NEUTRAL, chartTypeText(), (d, w) -> {
            if (m_host != null) {
                m_host.subscribeDefaultPeriod();
            }
        });
        refresh();
    }

    /** The button names the chart type a tap switches to (line <-> bars). */
    private String chartTypeText() {
        TimeSeriesKey key = m_host != null ? m_host.getTimeSeriesKey() : null;
        ChartType next = key != null && key.getChartType() == ChartType.LINE ? ChartType.BAR : ChartType.LINE;
        return next.name();
    }

    /** Reloads the periods of the chart's contract and checks the one shown. */
    public void refresh() {
        m_periods.clear();
        Record record = m_host != null && m_host.getParams() instanceof Record ? (Record) m_host.getParams() : null;
        if (record != null) {
            ChartSettings settings = record.getChartSettings();
            List<String> periods = settings != null ? settings.getTimePeriods(settings.getKeyFor(record.getSymbol())) : null;
            if (periods != null) {
                m_periods.addAll(periods);
            }
        }
        m_adapter.notifyDataSetChanged();
        TimeSeriesKey key = m_host != null ? m_host.getTimeSeriesKey() : null;
        int checked = key != null ? m_periods.indexOf(key.getTimePeriod()) : -1;
        if (checked >= 0) {
            m_list.setItemChecked(checked, true);
        } else {
            m_list.clearChoices();
        }
        if (getButton(BUTTON_NEUTRAL) != null) {
            getButton(BUTTON_NEUTRAL).setText(chartTypeText());
        }
    }
}
