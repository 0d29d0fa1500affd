package control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The session's alerts received from the server, by alert id; cleared when the session ends. */
public class AlertCache {

    private static final AlertCache INSTANCE = new AlertCache();

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public static AlertCache getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return key == null ? null : entries.get(key);
    }

    public void put(String key, Object value) {
        if (key != null) {
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, value);
            }
        }
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }
}
