package control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values kept by key for the session; cleared when the session ends. Base of the session's caches. */
public abstract class SessionEntries {

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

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
