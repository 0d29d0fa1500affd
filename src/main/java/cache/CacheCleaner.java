package cache;

import control.LinksManager;
import webdrv.WebAppRegistry;

/**
 * Clears the caches that hold a user's data when the user logs out: the links and the web apps'
 * landing pages the server gave that user.
 */
public class CacheCleaner {
    private static final CacheCleaner s_instance = new CacheCleaner();

    public static CacheCleaner getInstance() {
        return s_instance;
    }

    public void clear() {
        LinksManager.getLinksStore().clear();
        WebAppRegistry.clear();
    }
}
