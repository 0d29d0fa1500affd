package login;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The display names of the second factor devices, by challenge type key ("5", "5.2a", ...), used
 * to name stored auth tokens.
 */
public final class KeyProvider {
    private static volatile Map<String, String> s_defaultKeys = Collections.emptyMap();

    private KeyProvider() {
    }

    public static Map<String, String> getDefaultKeys() {
        return s_defaultKeys;
    }
}
