package login;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cylerel.shared.persistent.PersistentConfig;

/** The login settings the platform hands to the secure storage host (HostEnvironment.getProperties). */
public final class LoginSettings {

    private LoginSettings() {
    }

    /** The remembered user name ("user"), when config is loaded and one is stored. */
    public static Map properties() {
        Map<String, String> props = new HashMap<>();
        PersistentConfig config = PersistentConfig.instance;
        String user = config != null ? config.getUname() : null;
        if (user != null) {
            props.put("user", user);
        }
        return Collections.unmodifiableMap(props);
    }
}
