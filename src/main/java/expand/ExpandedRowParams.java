package expand;

import chart.ChartSettings;

/**
 * What a table row's expanded part shows for its contract (the column value the row expander
 * reads): the primary exchange and alternative symbol to show when the record has none, and the
 * chart (key and settings) to draw.
 */
public class ExpandedRowParams {
    private final String m_primaryExchange;
    private final String m_altSymbol;
    private final String m_chartKey;
    private final ChartSettings m_chartSettings;

    public ExpandedRowParams(String primaryExchange, String altSymbol, String chartKey, ChartSettings chartSettings) {
        m_primaryExchange = primaryExchange;
        m_altSymbol = altSymbol;
        m_chartKey = chartKey;
        m_chartSettings = chartSettings;
    }

    public String getPrimaryExchange() {
        return m_primaryExchange;
    }

    public String getAltSymbol() {
        return m_altSymbol;
    }

    public String getChartKey() {
        return m_chartKey;
    }

    public ChartSettings getChartSettings() {
        return m_chartSettings;
    }
}
