package cylerel.shared.ui.table;

import app.contract.ConidExchange;
import control.Record;
import cylerel.shared.chart.ChartPaintData;
import expander.ExpanderData;

/**
 * What the expanded row of a quotes table shows: the contract's record and its chart, keyed by
 * the contract (conid and exchange).
 */
public class ExpandedRowData implements ExpanderData {
    private final Record m_record;
    private final ConidExchange m_conidEx;
    private volatile ChartPaintData m_chartData;

    public ExpandedRowData(Record record, ConidExchange conidEx) {
        m_record = record;
        m_conidEx = conidEx;
    }

    /**
     * A copy to hand to the screen; it shares the record and chart.
     */
    public ExpandedRowData(ExpandedRowData other) {
        m_record = other.m_record;
        m_conidEx = other.m_conidEx;
        m_chartData = other.m_chartData;
    }

    public Record getRecord() {
        return m_record;
    }

    public ConidExchange getConidEx() {
        return m_conidEx;
    }

    public ChartPaintData getChartData() {
        return m_chartData;
    }

    public void setChartData(ChartPaintData chartData) {
        m_chartData = chartData;
    }

    @Override
    public String getKey() {
        return String.valueOf(m_conidEx);
    }

    @Override
    public boolean matchesKey(Object other) {
        return other != null && (other.equals(m_conidEx) || other.toString().equals(getKey()));
    }

    @Override
    public void recycle() {
        m_chartData = null;
    }

    @Override
    public String describe() {
        return "ExpandedRowData[" + getKey() + " chart=" + m_chartData + "]";
    }
}
