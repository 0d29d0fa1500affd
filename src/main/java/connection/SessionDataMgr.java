package connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Data that lives for one login session: reset on logout, stamped on login. */
public final class SessionDataMgr {

    private static final SessionDataMgr INSTANCE = new SessionDataMgr();

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private volatile long loginTime;

    private SessionDataMgr() {
    }

    public static SessionDataMgr getInstance() {
        return INSTANCE;
    }

    /** A login completed: the session's data starts fresh. */
    public static void onLogin() {
        INSTANCE.values.clear();
        INSTANCE.loginTime = System.currentTimeMillis();
    }

    public long getLoginTime() {
        return loginTime;
    }

    public Object get(String key) {
        return key == null ? null : values.get(key);
    }

    public void put(String key, Object value) {
        if (key != null && value != null) {
            values.put(key, value);
        }
    }

    public void reset() {
        values.clear();
        loginTime = 0;
    }
}
