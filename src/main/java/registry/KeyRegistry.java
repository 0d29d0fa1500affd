package registry;

/**
 * Keeps the keys (symbols, links) a screen registered with the server while it is open, so they are
 * released when it closes.
 */
public interface KeyRegistry {
    void addKey(String key);

    void removeKey(String key);

    /** Releases every registered key. */
    void unregisterKeys();
}
