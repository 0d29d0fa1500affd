package login;

import java.util.Collections;
import java.util.Map;

/**
 * The display names of the second factor devices, by challenge type key ("5", "5.2a", ...), used
 * to name stored auth tokens. Nothing supplies them, so the map is empty (AuthToken then names
 * none).
 */
public final class KeyProvider {
    private KeyProvider() {
    }

    public static Map<String, String> getDefaultKeys() {
        return Collections.emptyMap();
    }
}
