package history;

import chartdata.TimeSeriesKey;
import timeseries.TickSeries;

/** A price history handed to a chart screen. */
public class TimeSeriesData extends TimeSeries {

    public TimeSeriesData(TimeSeriesKey key, TickSeries ticks, TimeSeriesManager.RequestStatus requestStatus) {
        super(key, ticks, requestStatus);
    }
}
