package chart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import util.StringUtils;

/**
 * The chart studies the server offers: STUDY_CONFIG maps a chart key to the studies drawn with it
 * ({"STK":["SMA20","VOL"]}), STUDY_GROUP_CONFIG groups them for the settings screen. Both stay null
 * until the server's config arrives (set); whenLoaded callbacks run then.
 */
public final class StudyConfig {
    public static volatile String STUDY_CONFIG;
    public static volatile String STUDY_GROUP_CONFIG;

    private static final List<Runnable> s_waiting = new ArrayList<>();

    private StudyConfig() {
    }

    public static boolean isLoaded() {
        return STUDY_CONFIG != null;
    }

    /** Runs the callback at once when loaded, else once the config arrives. */
    public static void whenLoaded(Runnable callback) {
        synchronized (s_waiting) {
            if (!isLoaded()) {
                s_waiting.add(callback);
                return;
            }
        }
        callback.run();
    }

    public static void set(String studyConfig, String groupConfig) {
        List<Runnable> ready;
        synchronized (s_waiting) {
            STUDY_GROUP_CONFIG = groupConfig;
            STUDY_CONFIG = studyConfig;
            ready = new ArrayList<>(s_waiting);
            s_waiting.clear();
        }
        for (Runnable r : ready) {
            r.run();
        }
    }

    /** The studies configured for the key; null when none are (or the config is not loaded). */
    public static List<String> parse(String key) {
        String config = STUDY_CONFIG;
        if (StringUtils.isEmpty(config) || key == null) {
            return null;
        }
        try {
            JSONArray array = new JSONObject(config).optJSONArray(key);
            if (array == null || array.length() == 0) {
                return null;
            }
            List<String> studies = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                studies.add(array.getString(i));
            }
            return studies;
        } catch (Exception e) {
            return null;
        }
    }
}
