package cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values kept for the current session only; cleared when the session ends. */
public class SessionCache {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    public static Object get(String key) {
        return VALUES.get(key);
    }

    public static void put(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }

    public static void clear() {
        VALUES.clear();
    }
}
