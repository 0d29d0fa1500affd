package login;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The display names of the second factor devices, by challenge type key ("5", "5.2a", ...), used
 * to name stored auth tokens. The login reply that lists the user's devices sets them.
 */
public final class KeyProvider {
    private static volatile Map<String, String> s_defaultKeys = Collections.emptyMap();

    private KeyProvider() {
    }

    public static Map<String, String> getDefaultKeys() {
        return s_defaultKeys;
    }

    public static void setDefaultKeys(Map<String, String> keys) {
        s_defaultKeys = keys == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(new HashMap<>(keys));
    }
}
