package history;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import chart.ChartContext;
import chartdata.TimeSeriesKey;
import control.PriceRules;
import resources.ColorIds;
import strings.ResourceStrings;
import timeseries.PriceBar;
import timeseries.TickSeries;

/**
 * A price history handed to a chart screen, with the colours the chart draws buy and sell order
 * lines in (the bid and ask colours) and the price rules its prices are shown with.
 */
public class TimeSeriesData extends TimeSeries implements ChartContext {
    private TickSeries m_normalized;

    public TimeSeriesData(TimeSeriesKey key, TickSeries ticks, TimeSeriesManager.RequestStatus requestStatus) {
        super(key, ticks, requestStatus);
    }

    @Override
    public TickSeries tickSeries() {
        return m_normalized != null ? m_normalized : super.tickSeries();
    }

    @Override
    public int size() {
        TickSeries ticks = tickSeries();
        return ticks == null ? 0 : ticks.size();
    }

    /**
     * Puts the bars in time order with one bar a time: a later bar for the same time (a live
     * update of the current bar) replaces the earlier one.
     */
    public void normalize() {
        TickSeries ticks = tickSeries();
        if (ticks == null) {
            return;
        }
        TreeMap<Long, PriceBar> byTime = new TreeMap<>();
        for (PriceBar bar : ticks.bars()) {
            byTime.put(bar.time(), bar);
        }
        if (byTime.size() != ticks.size() || !new ArrayList<>(byTime.values()).equals(ticks.bars())) {
            List<PriceBar> bars = new ArrayList<>(byTime.values());
            m_normalized = new TickSeries(bars, ticks.factor(), ticks.volumeFactor(), ticks.priceRules(), ticks.startTime().time());
        }
    }

    @Override
    public Settings getSettings() {
        return new Settings() {
            @Override
            public PriceRules getPriceRules() {
                TickSeries ticks = tickSeries();
                return ticks != null ? ticks.priceRules() : null;
            }
        };
    }

    public int getBuyColor() {
        return ResourceStrings.getColor(ColorIds.bidColor);
    }

    public int getSellColor() {
        return ResourceStrings.getColor(ColorIds.askColor);
    }
}
