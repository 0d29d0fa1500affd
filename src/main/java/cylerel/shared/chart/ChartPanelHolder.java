/*
 * Connects an activity screen to a ChartAdapter. attach reads the record from the activity's
 * intent, lets the subclass create the adapter, adds the adapter's view to the chart container and
 * defers chart subscription until the container has been laid out. updateChartSize feeds the
 * container's current size into the adapter, and setRecord forwards record changes. detach
 * destroys the adapter and clears the reference, which the deferred layout callbacks check before
 * doing anything.
 */
package cylerel.shared.chart;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import contractdetails.ContractDetailsHolder;

import control.Record;

import cylerel.shared.activity.base.ChartSubscription;

import contractdetails.ContractDetailsData;

import resources.ViewIds;

public abstract class ChartPanelHolder {

    public Record m_record;
    public View m_view;
    public ChartAdapter m_chartPanel;
    public ViewGroup m_chartContainer;

    public static ChartAdapter getPanelOf(ChartPanelHolder holder) {
        return holder.m_chartPanel;
    }

    public static ViewGroup getContainerOf(ChartPanelHolder holder) {
        return holder.m_chartContainer;
    }

    public ChartAdapter getChartPanel() {
        return m_chartPanel;
    }

    /**
     * May return null; attach then adds no chart view and registers no layout listener.
     */
    public abstract ChartAdapter createChartPanel(ViewGroup layout);

    public View findView(int viewId) {
        return m_view.findViewById(viewId);
    }

    public ChartRenderer getRenderer() {
        return getChartPanel();
    }

    public abstract ChartSubscription getHostActivity();


    /**
     * Sets m_view and m_chartContainer, so it must run before findView, updateChartSize or
     * setRecord can reach the chart. It returns the details carried in the intent data.
     */
    public ContractDetailsHolder attach(Activity activity, View view) {

        m_view = view;
        Intent intent = activity.getIntent();
        ContractDetailsData holder = ContractDetailsData.fromIntent(intent);
        m_record = holder.getRecord();

        // chart layout
        m_chartContainer = (ViewGroup) findView(ViewIds.chart_container);
        m_chartPanel = createChartPanel(m_chartContainer);
        if (m_chartPanel != null) {
            View chart = m_chartPanel.getRootView();
            m_chartContainer.addView(chart);
            // subscribe only after the first layout pass, once the chart size is known
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the setup below runs once
                    // per attach.
                    getContainerOf(ChartPanelHolder.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (getPanelOf(ChartPanelHolder.this) == null) {
                        return;
                    }
                    // Another layout is requested, and the subscribe and resize run in a posted
                    // runnable. The panel is checked again there because detach may have run in
                    // between.
                    getContainerOf(ChartPanelHolder.this).requestLayout();
                    getContainerOf(ChartPanelHolder.this).post(new Runnable() {
                        @Override
                        public void run() {
                            if (getPanelOf(ChartPanelHolder.this) == null) {
                                return;
                            }
                            // The host subscribes before the size is pushed; onSizeChanged then
                            // also asks the adapter's own host to subscribe.
                            getHostActivity().subscribeToChart();
                            updateChartSize();
                        }
                    });
                }
            };
            m_chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        return holder.details();
    }

    public void detach() {
        if (m_chartPanel != null) {
            m_chartPanel.destroy();
            m_chartPanel = null;
        }
    }

    public Record getRecord() {
        return m_record;
    }

    /**
     * Does nothing after detach. A 0×0 or repeated size is ignored by onSizeChanged.
     */
    public void updateChartSize() {
        if (m_chartPanel == null) {
            return;
        }
        int width = m_chartContainer.getWidth();
        int height = m_chartContainer.getHeight();
        m_chartPanel.onSizeChanged(width, height);
    }

    public void setRecord(Record newRecord) {
        if (m_chartPanel != null) {
            m_chartPanel.onRecordChanged(newRecord);
        }
    }

}
