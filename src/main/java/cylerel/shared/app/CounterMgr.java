package cylerel.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts how often the user did things the app reacts to later (logins, submitted orders), e.g.
 * to ask for feedback after the fifth login. Counts are kept in the app's preferences, and in
 * memory when there is no app yet.
 */
public class CounterMgr {

    public enum CounterType {
        LOGIN,
        ORDER_SUBMIT
    }

    public static final String PREFS = "cylerel.counters";
    public static final Map<CounterType, Integer> s_memory = new EnumMap<>(CounterType.class);

    public static SharedPreferences prefs() {
        Application app = BaseTwsPlatform.application();
        return app != null ? app.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    public static synchronized int getCount(CounterType type) {
        SharedPreferences p = prefs();
        if (p != null) {
            return p.getInt(type.name(), 0);
        }
        Integer c = s_memory.get(type);
        return c == null ? 0 : c;
    }

    public static synchronized int increment(CounterType type) {
        int count = getCount(type) + 1;
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putInt(type.name(), count).apply();
        } else {
            s_memory.put(type, count);
        }
        return count;
    }

    /** All counts back to 0 (another user). */
    public static synchronized void reset() {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().clear().apply();
        }
        s_memory.clear();
    }
}
