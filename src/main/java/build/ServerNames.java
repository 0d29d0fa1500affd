package build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Display names of the servers this build knows (registered at start); none by default. */
public final class ServerNames {

    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    private ServerNames() {
    }

    public static void register(String serverName, String displayName) {
        NAMES.put(serverName, displayName);
    }

    /** The display name of the server, null when unknown. */
    public static String getDisplayName(String serverName) {
        return serverName == null ? null : NAMES.get(serverName);
    }
}
