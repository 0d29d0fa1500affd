package broker;

import cylerel.shared.persistent.PersistentData;

/**
 * Hands out the app's persistent data (where the session token storage lives). The app sets it
 * when its storage is ready; null before that.
 */
public final class PersistenceProvider {
    private static volatile PersistentData s_persistence;

    private PersistenceProvider() {
    }

    public static PersistentData getPersistence() {
        return s_persistence;
    }

    public static void setPersistence(PersistentData persistence) {
        s_persistence = persistence;
    }
}
