package chart;

import timeseries.PriceBar;
import timeseries.TickSeries;

/**
 * The bars a chart is drawn from, with the price and volume range they span (prices as the
 * series' whole numbers: price = value / factor).
 */
public class ChartData {
    private final TickSeries m_tickSeries;
    private long m_minPrice = Long.MAX_VALUE;
    private long m_maxPrice = Long.MIN_VALUE;
    private long m_maxVolume;

    public ChartData(TickSeries tickSeries) {
        m_tickSeries = tickSeries;
        for (PriceBar bar : tickSeries.bars()) {
            // A line chart's tick carries only its close; a full bar spans low to high.
            if (bar.hasBarData()) {
                m_minPrice = Math.min(m_minPrice, bar.low());
                m_maxPrice = Math.max(m_maxPrice, bar.high());
            } else if (bar.close() != PriceBar.NONE) {
                m_minPrice = Math.min(m_minPrice, bar.close());
                m_maxPrice = Math.max(m_maxPrice, bar.close());
            }
            if (bar.volume() != PriceBar.NONE) {
                m_maxVolume = Math.max(m_maxVolume, bar.volume());
            }
        }
    }

    public TickSeries tickSeries() {
        return m_tickSeries;
    }

    public int size() {
        return m_tickSeries.size();
    }

    /** False when no bar carries a price. */
    public boolean hasPrices() {
        return m_minPrice <= m_maxPrice;
    }

    public long minPrice() {
        return m_minPrice;
    }

    public long maxPrice() {
        return m_maxPrice;
    }

    public long maxVolume() {
        return m_maxVolume;
    }
}
