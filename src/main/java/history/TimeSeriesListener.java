package history;

import chartdata.TimeSeriesKey;

/**
 * Hears of the price history it asked for. Screens answer in one of two forms: the manager calls
 * onChartData and onTimeSeriesError, which by default hand on to onTimeSeriesData and
 * onTimeSeriesFailed.
 */
public interface TimeSeriesListener {

    default void onChartData(TimeSeriesKey key, TimeSeriesData data) {
        onTimeSeriesData(key, data);
    }

    default void onTimeSeriesData(TimeSeriesKey key, TimeSeries series) {
    }

    /** requestKey is what was asked; newKey what the manager asks now instead, if anything. */
    default void onTimeSeriesError(TimeSeriesKey requestKey, TimeSeriesKey newKey, String message) {
        onTimeSeriesFailed(requestKey, newKey, message);
    }

    default void onTimeSeriesFailed(TimeSeriesKey requestKey, TimeSeriesKey newKey, String message) {
    }
}
