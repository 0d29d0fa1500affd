package control;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The session's settings kept with the server: which of them changed since they were last
 * saved (markDirty, by key, e.g. "trades" after a full trades list arrived). One process-wide
 * instance; SsoAuthBridge keeps its own subclass.
 */
public class SettingsStore {
    private static final SettingsStore INSTANCE = new SettingsStore();

    private final Set<String> m_dirty = new LinkedHashSet<>();

    public static SettingsStore getInstance() {
        return INSTANCE;
    }

    public void markDirty(String key) {
        if (key == null) {
            return;
        }
        synchronized (m_dirty) {
            m_dirty.add(key);
        }
    }

    public boolean isDirty(String key) {
        synchronized (m_dirty) {
            return m_dirty.contains(key);
        }
    }
}
