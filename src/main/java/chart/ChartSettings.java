package chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import control.ChartConfig;
import control.Control;
import utils.TokenList;

/**
 * The chart settings the server sent at login (control.ChartConfig), read per chart key (a sec
 * type or a contract's chart key): {"STK": {"barSizes":["1min","5min","1h","1d"],
 * "timePeriods":["1d","1w","1m","1y"], "daily":true, "extras":true, "studies":true,
 * "exchange":"SMART", "volumes":["VOL"]}, "orth":true, "volumeOptions":["VOL"],
 * "extraOptions":["EVT"]}. A key the server did not name uses "DEFAULT", then the built-in
 * values. Periods: "2h", "1d", "1w", "1m" (month), "1y"; bar sizes "5min", "1h", "1d".
 */
public class ChartSettings {
    public static final String DEFAULT_KEY = "DEFAULT";
    static final List<String> DEFAULT_BAR_SIZES = Collections.unmodifiableList(Arrays.asList("1min", "5min", "1h", "1d"));
    static final List<String> DEFAULT_TIME_PERIODS = Collections.unmodifiableList(Arrays.asList("2h", "1d", "1w", "1m", "1y"));

    private static ChartSettings s_instance;

    private final JSONObject m_json;

    public ChartSettings(JSONObject json) {
        m_json = json != null ? json : new JSONObject();
    }

    /** The settings of the current session: read from Control's ChartConfig on first use. */
    public static synchronized ChartSettings getInstance() {
        if (s_instance == null) {
            Control control = Control.getInstance();
            ChartConfig config = control != null ? control.getChartConfig() : null;
            s_instance = new ChartSettings(config != null ? config.getSettings() : null);
        }
        return s_instance;
    }

    /** Forgets the settings read so far (a new login brings new ones). */
    public static synchronized void reset() {
        s_instance = null;
    }

    private JSONObject entry(String key) {
        JSONObject e = key != null ? m_json.optJSONObject(key) : null;
        return e != null ? e : m_json.optJSONObject(DEFAULT_KEY);
    }

    private static List<String> list(JSONObject o, String name, List<String> fallback) {
        JSONArray a = o != null ? o.optJSONArray(name) : null;
        if (a == null) {
            return fallback;
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }

    private static boolean flag(JSONObject o, String name, boolean fallback) {
        return o != null && o.has(name) ? o.optBoolean(name, fallback) : fallback;
    }

    /** The key the settings of a symbol/sec type are kept under: itself when the server named it. */
    public String getKeyFor(String symbol) {
        return symbol != null && m_json.has(symbol) ? symbol : DEFAULT_KEY;
    }

    public String settingsKey(String secType) {
        return getKeyFor(secType);
    }

    public List<String> getBarSizes(String key) {
        return list(entry(key), "barSizes", DEFAULT_BAR_SIZES);
    }

    /** The chart intervals (bar sizes) offered for the key, e.g. ["1m", "5m", "1h", "1d"]. */
    public utils.StringList getIntervals(String key) {
        return new utils.StringList(getBarSizes(key));
    }

    public List<String> getBarSizesFor(String key) {
        return getBarSizes(key);
    }

    public List<String> barSizes(String secType) {
        return getBarSizes(secType);
    }

    public List<String> getTimePeriods(String key) {
        return list(entry(key), "timePeriods", DEFAULT_TIME_PERIODS);
    }

    public List<String> timePeriods(String secType) {
        return getTimePeriods(secType);
    }

    /** The time frames offered for the key (its time periods). */
    public TokenList getTimeFrames(String key) {
        return new TokenList(getTimePeriods(key));
    }

    /** How many time frames there are in all (those of the default key). */
    public int getTimeFrameCount() {
        return getTimePeriods(DEFAULT_KEY).size();
    }

    /** A bar chart can show the period when it is one of the key's bar sizes. */
    public boolean isSupported(String key, String period) {
        return period != null && getBarSizes(key).contains(period);
    }

    public boolean supportsBars(String secType, String period) {
        return isSupported(secType, period);
    }

    public boolean supportsTimePeriods(String secType) {
        return !getTimePeriods(secType).isEmpty();
    }

    /** Daily contracts are drawn over time periods first (line), others by bar size. */
    public boolean isDaily(String key) {
        return flag(entry(key), "daily", true);
    }

    public boolean supportsExtras(String key) {
        return flag(entry(key), "extras", false);
    }

    public boolean studiesEnabled(String key) {
        return flag(entry(key), "studies", false);
    }

    /** Whether charts may include outside regular trading hours. */
    public boolean supportsOrth() {
        return m_json.optBoolean("orth", false);
    }

    public boolean isOrthSupported() {
        return supportsOrth();
    }

    public String getExchange(String key) {
        JSONObject e = entry(key);
        return e != null ? e.optString("exchange", null) : null;
    }

    public Options getVolumeOptions() {
        return new Options(list(m_json, "volumeOptions", Collections.<String>emptyList()));
    }

    public Options getExtraOptions() {
        return new Options(list(m_json, "extraOptions", Collections.<String>emptyList()));
    }

    public LookAndFeelPrefs lookAndFeel(String secType) {
        return new LookAndFeelPrefs(list(entry(secType), "volumes", list(m_json, "volumeOptions", Collections.<String>emptyList())));
    }

    /** Option codes sent with a chart request. */
    public static class Options {
        private final List<String> m_codes;

        Options(List<String> codes) {
            m_codes = codes;
        }

        public String[] toArray() {
            return m_codes.toArray(new String[0]);
        }
    }

    /** How a key's chart looks: the volume fields drawn under it. */
    public static class LookAndFeelPrefs {
        private final List<String> m_volumeFields;

        LookAndFeelPrefs(List<String> volumeFields) {
            m_volumeFields = volumeFields;
        }

        public String[] volumeFields() {
            return m_volumeFields.toArray(new String[0]);
        }
    }
}
