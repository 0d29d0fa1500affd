package usersession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values that live as long as the session (by key); cleared when it ends. */
public class UserSessionCache {

    public static final Map<String, Object> s_values = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        if (value == null) {
            s_values.remove(key);
        } else {
            s_values.put(key, value);
        }
    }

    public static Object get(String key) {
        return s_values.get(key);
    }

    public static void clear() {
        s_values.clear();
    }
}
