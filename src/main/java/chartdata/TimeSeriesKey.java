/*
 * Identifies one chart series request and serves as its value key. The constructor swaps a null
 * chart type or pan for ChartType.DEFAULT or TimeSeriesPan.NONE, so passing null and passing the
 * default build equal keys. New keys come from the private copy helper: withChartType drops the
 * bar size and resets the pan, while withPeriods keeps the settings key, type and volumes. Total
 * bars and multiplier are mutable and carried into each copy, but equals and hashCode ignore them.
 * A key can therefore stay in a hash map while those two values change.
 */
package chartdata;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.contract.ConidExchange;
import chart.ChartType;
import history.TimeSeriesPan;

/**
 * What a chart asks the server for: the contract, its chart-settings key, either a time period
 * (e.g. "1d") or a bar size (e.g. "5m"), the bar type, the volume and annotation fields, extra
 * periods drawn beside it, outside-regular-hours data, chart options and the pan direction.
 * Two keys are equal when they would fetch the same series.
 */
public class TimeSeriesKey {
    private final ConidExchange m_conidExchange;
    private final String m_key;
    private final String m_timePeriod;
    private final String m_barSize;
    private final ChartType m_chartType;
    /**
     * The arrays and the list are kept as passed in. Changing their contents afterwards changes
     * what equals and hashCode return.
     */
    private final String[] m_volumes;
    private final String[] m_extras;
    private final List m_extraPeriods;
    private final boolean m_outsideRth;
    private final String m_chartOptions;
    private final TimeSeriesPan m_pan;
    /**
     * Not part of equality. Starts at 0 until setTotalBars is called.
     */
    private int m_totalBars;
    /**
     * Defaults to 1. Copies take the current value. Not part of equality.
     */
    private int m_multiplier = 1;

    public TimeSeriesKey(ConidExchange conidExchange, String key, String timePeriod, String barSize, ChartType chartType,
                         String[] volumes, String[] extras, List extraPeriods, boolean outsideRth, String chartOptions,
                         TimeSeriesPan pan) {
        m_conidExchange = conidExchange;
        m_key = key;
        m_timePeriod = timePeriod;
        m_barSize = barSize;
        m_chartType = chartType == null ? ChartType.DEFAULT : chartType;
        m_volumes = volumes;
        m_extras = extras;
        m_extraPeriods = extraPeriods;
        m_outsideRth = outsideRth;
        m_chartOptions = chartOptions;
        m_pan = pan == null ? TimeSeriesPan.NONE : pan;
    }

    /**
     * Copies every field not given as a parameter: the contract, extras, extra periods,
     * outside-RTH flag and options. It then carries over the two mutable counters, which the
     * constructor does not take.
     */
    private TimeSeriesKey copy(String key, String timePeriod, String barSize, ChartType chartType, String[] volumes, TimeSeriesPan pan) {
        TimeSeriesKey copy = new TimeSeriesKey(m_conidExchange, key, timePeriod, barSize, chartType, volumes, m_extras,
                m_extraPeriods, m_outsideRth, m_chartOptions, pan);
        copy.m_totalBars = m_totalBars;
        copy.m_multiplier = m_multiplier;
        return copy;
    }

    /** The same request drawn as another type over the given period (bar size dropped). */
    public TimeSeriesKey withChartType(ChartType chartType, String timePeriod, String key, String[] volumes) {
        // Passing TimeSeriesPan.NONE and a null bar size means getResolution on the result returns
        // the new time period.
        return copy(key, timePeriod, null, chartType, volumes, TimeSeriesPan.NONE);
    }

    /** The same request over another period or bar size, panned as given. */
    public TimeSeriesKey withPeriods(String timePeriod, String barSize, TimeSeriesPan pan) {
        // The pan goes through the constructor, so a null pan becomes TimeSeriesPan.NONE.
        return copy(m_key, timePeriod, barSize, m_chartType, m_volumes, pan);
    }

    public ConidExchange getConidExchange() {
        return m_conidExchange;
    }

    /** The chart-settings key the request was built for. */
    public String getSymbol() {
        return m_key;
    }

    public String getTimePeriod() {
        return m_timePeriod;
    }

    public String timePeriod() {
        return m_timePeriod;
    }

    public String getBarSize() {
        return m_barSize;
    }

    public String barSize() {
        return m_barSize;
    }

    /** The bar size when one is set, else the time period. */
    public String getResolution() {
        // Example: a bar size of "5m" with a period of "1d" gives "5m". A null bar size with "1d"
        // gives "1d". When both are null the result is null.
        return m_barSize != null ? m_barSize : m_timePeriod;
    }

    public ChartType getChartType() {
        return m_chartType;
    }

    public ChartType chartType() {
        return m_chartType;
    }

    public String[] getVolumes() {
        return m_volumes;
    }

    public String[] volumeFields() {
        return m_volumes;
    }

    public String[] getExtras() {
        return m_extras;
    }

    /** The extra periods requested beside the main one, null for none. */
    public List getSecondaryKey() {
        return m_extraPeriods;
    }

    /**
     * The primitive flag is autoboxed, so this never returns null.
     */
    public Boolean outsideRth() {
        return m_outsideRth;
    }

    public String getChartOptions() {
        return m_chartOptions;
    }

    public TimeSeriesPan getPan() {
        return m_pan;
    }

    public TimeSeriesPan getPeriod() {
        return m_pan;
    }

    public int getTotalBars() {
        return m_totalBars;
    }

    public void setTotalBars(int totalBars) {
        m_totalBars = totalBars;
    }

    public int getMultiplier() {
        return m_multiplier;
    }

    public void setMultiplier(int multiplier) {
        m_multiplier = multiplier;
    }

    /** The contract and resolution, e.g. "265598@SMART 5m". */
    public String getDisplayName() {
        String resolution = getResolution();
        // With a null resolution, only the contract's string is returned, with no trailing space.
        return m_conidExchange + (resolution != null ? " " + resolution : "");
    }

    public String toShortString() {
        return getDisplayName() + " " + m_chartType.getCode();
    }

    public String describeKey() {
        return toString();
    }

    public String getDescription() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimeSeriesKey)) {
            return false;
        }
        TimeSeriesKey other = (TimeSeriesKey) o;
        // The chart type and pan are compared with ==, and the arrays by content through
        // Arrays.equals. Total bars and multiplier are left out.
        return m_outsideRth == other.m_outsideRth
                && Objects.equals(m_conidExchange, other.m_conidExchange)
                && Objects.equals(m_key, other.m_key)
                && Objects.equals(m_timePeriod, other.m_timePeriod)
                && Objects.equals(m_barSize, other.m_barSize)
                && m_chartType == other.m_chartType
                && Arrays.equals(m_volumes, other.m_volumes)
                && Arrays.equals(m_extras, other.m_extras)
                && Objects.equals(m_extraPeriods, other.m_extraPeriods)
                && Objects.equals(m_chartOptions, other.m_chartOptions)
                && m_pan == other.m_pan;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the arrays by content, so equal keys
        // give equal hashes.
        return Objects.hash(m_conidExchange, m_key, m_timePeriod, m_barSize, m_chartType, Arrays.hashCode(m_volumes),
                Arrays.hashCode(m_extras), m_extraPeriods, m_outsideRth, m_chartOptions, m_pan);
    }

    @Override
    public String toString() {
        // The text shows rth as the negation of the outside-RTH flag. It also shows the bar count
        // and multiplier, which equality ignores.
        return "TimeSeriesKey[" + m_conidExchange + " key=" + m_key + " period=" + m_timePeriod + " bar=" + m_barSize
                + " type=" + m_chartType + " volumes=" + Arrays.toString(m_volumes) + " extras=" + Arrays.toString(m_extras)
                + " extraPeriods=" + m_extraPeriods + " rth=" + !m_outsideRth + " options=" + m_chartOptions
                + " pan=" + m_pan + " bars=" + m_totalBars + " x" + m_multiplier + "]";
    }
}
