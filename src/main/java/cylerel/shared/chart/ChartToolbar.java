package cylerel.shared.chart;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import chart.ChartSettings;
import control.Record;
import resources.ViewIds;

/**
 * The period buttons over a chart, in the layout's chart_toolbar slot: one per time period the
 * record's chart settings offer, then "GEAR" for the settings dialog. A tap pauses the chart and
 * hands the period (or "GEAR") to the callbacks. While the last request failed the buttons are
 * disabled, except GEAR.
 */
public class ChartToolbar {
    public static final String GEAR = "GEAR";

    private final ViewGroup m_slot;
    private final ChartToolbarCallbacks m_callbacks;
    private final Runnable m_pauseChart;
    private final LinearLayout m_buttons;
    private Record m_record;
    private String m_errorText;

    public ChartToolbar(ViewGroup dialogParent, ViewGroup container, ChartToolbarCallbacks callbacks, ChartView.Mode mode,
            Runnable pauseChart, Record record, boolean portraitOnly) {
        m_slot = (ViewGroup) container.findViewById(ViewIds.chart_toolbar);
        m_callbacks = callbacks;
        m_pauseChart = pauseChart;
        m_buttons = new LinearLayout(container.getContext());
        m_buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (m_slot != null) {
            m_slot.setVisibility(View.VISIBLE);
            m_slot.addView(m_buttons);
        }
        setRecord(record);
    }

    public void setRecord(Record record) {
        m_record = record;
        m_buttons.removeAllViews();
        List<String> periods = ChartSettings.getInstance().getTimePeriods(record != null ? record.getSecType() : null);
        for (String period : periods) {
            addButton(period, ChartConfigMapper.toDisplayText(period));
        }
        addButton(GEAR, "\u2699");
    }

    public Record getRecord() {
        return m_record;
    }

    private void addButton(final String action, String text) {
        TextView button = new TextView(m_buttons.getContext());
        button.setText(text);
        button.setTag(action);
        button.setPadding(4, 8, 4, 8);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_pauseChart != null) {
                    m_pauseChart.run();
                }
                m_callbacks.onToolbarAction(action);
            }
        });
        // the buttons share the strip's width: all of them show, each on one line
        m_buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** After each chart result: periods are enabled only when the chart could be drawn. */
    public void update(String errorText, boolean ibcfd, List chartDataList, boolean hasSecondary, String symbol, String chartOptions) {
        m_errorText = errorText;
        for (int i = 0; i < m_buttons.getChildCount(); i++) {
            View button = m_buttons.getChildAt(i);
            button.setEnabled(errorText == null || GEAR.equals(button.getTag()));
        }
    }

    public String getErrorText() {
        return m_errorText;
    }

    public int getToolbarHeight() {
        return m_slot != null && m_slot.getVisibility() == View.VISIBLE ? m_slot.getHeight() : 0;
    }
}
