package appdata;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data the app fetched for the logged in user (by key), kept for the session: init() at login
 * (with the app context), clear() at logout.
 */
public class AppDataManager {

    public static final AppDataManager INSTANCE = new AppDataManager();

    public volatile Context m_context;
    public final Map<String, Object> m_data = new ConcurrentHashMap<>();

    public void init(Context context) {
        m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        m_data.clear();
    }

    public void clear() {
        m_data.clear();
    }

    public void put(String key, Object value) {
        if (value == null) {
            m_data.remove(key);
        } else {
            m_data.put(key, value);
        }
    }

    public Object get(String key) {
        return m_data.get(key);
    }
}
