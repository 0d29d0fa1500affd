package tokens;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the second factor token accessors of the app by name (soft token, Zenith key, image
 * token): an accessor registers itself here when it is made, and is found again by its name.
 */
public class AccessorFactory {
    private final Map<String, Object> m_accessors = new LinkedHashMap<>();

    /** Keeps the accessor under its name (a later accessor of the same name replaces it). */
    public synchronized void register(String name, Object accessor) {
        m_accessors.put(name, accessor);
    }

    /** The accessor registered under the name, or null. */
    public synchronized Object accessor(String name) {
        return m_accessors.get(name);
    }
}
