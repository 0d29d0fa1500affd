package datamgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The other server data kept for the session, by key; cleared on logout. */
public final class CachedDataManager {

    public static final CachedDataManager instance = new CachedDataManager();

    private final Map<String, Object> data = new ConcurrentHashMap<>();

    private CachedDataManager() {
    }

    public Object get(String key) {
        return key == null ? null : data.get(key);
    }

    public void put(String key, Object value) {
        if (key != null && value != null) {
            data.put(key, value);
        }
    }

    public void clear() {
        data.clear();
    }
}
