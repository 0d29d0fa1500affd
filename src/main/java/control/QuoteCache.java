package control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The session's quotes (last values by contract key) kept between screens; cleared when the session ends. */
public class QuoteCache {

    private static final QuoteCache INSTANCE = new QuoteCache();

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public static QuoteCache getInstance() {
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
