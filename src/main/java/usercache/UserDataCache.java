package usercache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values cached for the logged in user (by key); cleared at logout. */
public class UserDataCache {

    public static final UserDataCache INSTANCE = new UserDataCache();

    public final Map<String, Object> m_values = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        if (value == null) {
            m_values.remove(key);
        } else {
            m_values.put(key, value);
        }
    }

    public Object get(String key) {
        return m_values.get(key);
    }

    public void clear() {
        m_values.clear();
    }
}
