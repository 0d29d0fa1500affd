package timeseries;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import control.PriceRules;

/**
 * The bars of a price history in time order, with the factors their whole-number prices and
 * volumes are scaled by, the price rules to show them with, and when the series starts.
 */
public class TickSeries {
    private final List<PriceBar> m_bars;
    private final long m_factor;
    private final long m_volumeFactor;
    private final PriceRules m_priceRules;
    private final StartTime m_startTime;

    public TickSeries(List<PriceBar> bars, long factor, long volumeFactor, PriceRules priceRules, long startTime) {
        m_bars = Collections.unmodifiableList(new ArrayList<>(bars));
        m_factor = factor <= 0 ? 1 : factor;
        m_volumeFactor = volumeFactor <= 0 ? 1 : volumeFactor;
        m_priceRules = priceRules != null ? priceRules : PriceRules.getDefault();
        m_startTime = new StartTime(startTime);
    }

    /**
     * From a history reply: {"factor":100, "volumeFactor":1, "start":ms, "bars":[{"t":ms, "o":..,
     * "h":.., "l":.., "c":.., "v":..}]}; prices are already multiplied by factor, a missing
     * value is left out.
     */
    public static TickSeries fromJson(JSONObject json, PriceRules priceRules) throws JSONException {
        JSONArray array = json.optJSONArray("bars");
        List<PriceBar> bars = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject b = array.getJSONObject(i);
                bars.add(new PriceBar(b.getLong("t"), opt(b, "o"), opt(b, "h"), opt(b, "l"), opt(b, "c"), opt(b, "v")));
            }
        }
        long start = json.optLong("start", bars.isEmpty() ? 0L : bars.get(0).time());
        return new TickSeries(bars, json.optLong("factor", 1), json.optLong("volumeFactor", 1), priceRules, start);
    }

    private static long opt(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optLong(key, PriceBar.NONE) : PriceBar.NONE;
    }

    /** The low edges of the price rules' levels, lowest first (the prices where an increment starts). */
    public List<String> prices() {
        List<String> prices = new ArrayList<>();
        for (double[] level : m_priceRules.levels()) {
            prices.add(BigDecimal.valueOf(level[0]).stripTrailingZeros().toPlainString());
        }
        return prices;
    }

    /** The increment of each level of prices(), in the same order. */
    public List<String> increments() {
        List<String> increments = new ArrayList<>();
        for (double[] level : m_priceRules.levels()) {
            increments.add(BigDecimal.valueOf(level[1]).stripTrailingZeros().toPlainString());
        }
        return increments;
    }

    public int size() {
        return m_bars.size();
    }

    public PriceBar tick(int index) {
        return m_bars.get(index);
    }

    public List<PriceBar> bars() {
        return m_bars;
    }

    public long factor() {
        return m_factor;
    }

    public long volumeFactor() {
        return m_volumeFactor;
    }

    public PriceRules priceRules() {
        return m_priceRules;
    }

    public StartTime startTime() {
        return m_startTime;
    }

    /** When a series starts. */
    public static class StartTime {
        private final long m_time;

        public StartTime(long time) {
            m_time = time;
        }

        public long time() {
            return m_time;
        }

        /** The start as the server's fixed date form, UTC "yyyyMMdd-HH:mm:ss". */
        public String fixDateStr() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(m_time));
        }
    }
}
