package model;

import cylerel.shared.persistent.PersistentConfig;

/**
 * The app's current state of hints: which one-time hints (e.g. the cash quantity blink) the user
 * has seen. A shown hint is kept in the persistent config, so it stays shown.
 */
public class CurrentTabsModel {
    private static final CurrentTabsModel INSTANCE = new CurrentTabsModel();
    private final Hints m_hints = new Hints();

    public static CurrentTabsModel getInstance() {
        return INSTANCE;
    }

    public Hints getHints() {
        return m_hints;
    }

    /** One-time hints by name. */
    public static class Hints {
        private final java.util.Set<String> m_shown = new java.util.HashSet<>();

        public synchronized void markShown(String hint) {
            m_shown.add(hint);
            PersistentConfig config = PersistentConfig.instance;
            if (config != null) {
                config.setOptionalBoolean("hint." + hint, Boolean.TRUE);
            }
        }

        public synchronized boolean isShown(String hint) {
            if (m_shown.contains(hint)) {
                return true;
            }
            PersistentConfig config = PersistentConfig.instance;
            return config != null && Boolean.TRUE.equals(config.getOptionalBoolean("hint." + hint));
        }
    }
}
