/*
 * Holds three kinds of string maps in memory and mirrors each write into the given PreferenceStore
 * as a JSON object, so init can rebuild the memory from the preferences later. Named maps live
 * under keys with the "params_" prefix, and init strips that prefix to recover each name. The
 * getters always hand back fresh copies, and the setters copy their input with every key and value
 * turned into text, so callers never share the stored maps. All public methods are synchronized on
 * the instance.
 */
package cylerel.shared.persistent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import utils.LogUtils;

/**
 * The user's named parameter maps (text to text) kept in the user's preferences as JSON: one map
 * per screen/contract ("params_<name>"), the settings map ("all_params") and the default trade
 * filters ("default_params"). init reads them back.
 */
public class ParamsStore {
    private static final String PREFIX = "params_";
    private static final String ALL = "all_params";
    private static final String DEFAULTS = "default_params";

    private final Map<String, Map<String, String>> params = new HashMap<>();
    private Map<String, String> allParams = new HashMap<>();
    private Map<String, String> defaultParams = new HashMap<>();

    public synchronized void init(PreferenceStore prefs) {
        // Named maps from an earlier init are dropped, so names no longer in the preferences
        // disappear.
        params.clear();
        allParams = read(prefs.getStringValue(ALL));
        defaultParams = read(prefs.getStringValue(DEFAULTS));
        for (Object key : prefs.getKeys()) {
            String k = String.valueOf(key);
            if (k.startsWith(PREFIX)) {
                // For example, the key "params_chart" gives the name "chart".
                params.put(k.substring(PREFIX.length()), read(prefs.getStringValue(k)));
            }
        }
    }

    /** The map stored under the name; empty when none. */
    public synchronized Map getParams(String name) {
        Map<String, String> m = params.get(name);
        return m == null ? new HashMap<String, String>() : new HashMap<>(m);
    }

    public synchronized void setParams(PreferenceStore prefs, String name, Map data) {
        Map<String, String> m = copy(data);
        params.put(name, m);
        prefs.putString(PREFIX + name, write(m));
    }

    public synchronized Map getAllParams() {
        return new HashMap<>(allParams);
    }

    public synchronized void setAllParams(PreferenceStore prefs, Map data) {
        allParams = copy(data);
        prefs.putString(ALL, write(allParams));
    }

    public synchronized Map getDefaultParams() {
        return new HashMap<>(defaultParams);
    }

    public synchronized void setDefaultParams(PreferenceStore prefs, Map data) {
        defaultParams = copy(data);
        prefs.putString(DEFAULTS, write(defaultParams));
    }

    private static Map<String, String> copy(Map data) {
        Map<String, String> m = new HashMap<>();
        if (data != null) {
            for (Object e : data.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                // Entries that are not strings become text: a key 5 with value 1.5 is stored as
                // "5" → "1.5", and null values stay null.
                m.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return m;
    }

    private static String write(Map<String, String> m) {
        return new JSONObject(m).toString();
    }

    private static Map<String, String> read(String json) {
        Map<String, String> m = new HashMap<>();
        if (json == null || json.isEmpty()) {
            return m;
        }
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                // A JSON null comes back as null, and other values, numbers included, come back as
                // their text through optString.
                m.put(k, o.isNull(k) ? null : o.optString(k));
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged and yields an empty map.
            LogUtils.logErrorWithCause("ParamsStore: stored params are not JSON", e);
        }
        return m;
    }
}
