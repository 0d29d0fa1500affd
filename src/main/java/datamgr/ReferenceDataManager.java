/*
 * One shared instance keeps the data in a concurrent map, usable from any thread; a null key reads
 * as null, and a put with a null key or value is ignored, keeping any earlier value.
 */
package datamgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The reference data (exchanges, currencies, ...) received this session; cleared on logout. */
public final class ReferenceDataManager {

    public static final ReferenceDataManager instance = new ReferenceDataManager();

    private final Map<String, Object> data = new ConcurrentHashMap<>();

    private ReferenceDataManager() {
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
