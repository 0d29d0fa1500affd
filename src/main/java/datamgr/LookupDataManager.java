/*
 * A single shared instance keeps the lookups in a concurrent map, usable from any thread without
 * locking; a null key reads as null, and nulls are never stored.
 */
package datamgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The symbol lookups answered this session, by query; cleared on logout. */
public final class LookupDataManager {

    public static final LookupDataManager instance = new LookupDataManager();

    private final Map<String, Object> data = new ConcurrentHashMap<>();

    private LookupDataManager() {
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
