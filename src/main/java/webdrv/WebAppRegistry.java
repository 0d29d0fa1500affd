package webdrv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cylerel.shared.web.WebAppUrlData;

/**
 * The landing pages of the rest web apps, once the links manager has resolved them, and the links
 * received per web app type. An entry is a {@link WebAppDescriptor}; listeners (the navigation
 * menu) hear of each change.
 */
public class WebAppRegistry {
    private static final Map<RestWebAppType, WebAppDescriptor> s_entries = new ConcurrentHashMap<>();
    private static final Map<RestWebAppType, Map> s_links = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<Runnable> s_listeners = new CopyOnWriteArrayList<>();

    private final RestWebAppType m_type;
    private final WebAppUrlData m_urlData;

    protected WebAppRegistry(RestWebAppType type, WebAppUrlData urlData) {
        m_type = type;
        m_urlData = urlData;
    }

    public RestWebAppType type() {
        return m_type;
    }

    public WebAppUrlData urlData() {
        return m_urlData;
    }

    /** The entry for the type, or null when its landing page is not known yet. */
    public static WebAppRegistry get(RestWebAppType type) {
        return type != null ? s_entries.get(type) : null;
    }

    /** Same as {@link #get}: the entry when the web app is available. */
    public static WebAppRegistry find(RestWebAppType type) {
        return get(type);
    }

    public static void put(RestWebAppType type, WebAppUrlData urlData) {
        if (type == null || urlData == null) {
            return;
        }
        s_entries.put(type, new WebAppDescriptor(type, urlData));
        notifyListeners();
    }

    /** Registers a landing page that was not resolved by the links manager (a fallback). */
    public static void register(RestWebAppType type, WebAppUrlData urlData) {
        put(type, urlData);
    }

    /** The links received for the type, or null when they were not requested yet. */
    public static Map links(RestWebAppType type) {
        return type != null ? s_links.get(type) : null;
    }

    public static void putLinks(RestWebAppType type, Map links) {
        if (type != null && links != null) {
            s_links.put(type, links);
        }
    }

    /** Forgets every entry and link (on logout or an aborted login). */
    public static void clear() {
        s_entries.clear();
        s_links.clear();
        notifyListeners();
    }

    public static void addListener(Runnable listener) {
        s_listeners.addIfAbsent(listener);
    }

    public static void removeListener(Runnable listener) {
        s_listeners.remove(listener);
    }

    private static void notifyListeners() {
        for (Runnable listener : s_listeners) {
            listener.run();
        }
    }
}
