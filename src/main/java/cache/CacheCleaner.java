package cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Clears the caches that hold a user's data when the user logs out. Caches register a clear step.
 */
public class CacheCleaner {
    private static final CacheCleaner s_instance = new CacheCleaner();

    private final List<Runnable> m_cleaners = new ArrayList<>();

    public static CacheCleaner getInstance() {
        return s_instance;
    }

    public void clear() {
        List<Runnable> cleaners;
        synchronized (this) {
            cleaners = new ArrayList<>(m_cleaners);
        }
        for (Runnable cleaner : cleaners) {
            cleaner.run();
        }
    }
}
