package util;

import java.util.concurrent.ConcurrentHashMap;

/** Values that last for one server session (cleared at disconnect). */
public class SessionData extends ConcurrentHashMap<String, Object> {

    public static final String RESTRICTED = "restricted";

    /** A restricted session (e.g. read-only or limited permissions), as the login reported it. */
    public boolean isRestricted() {
        return Boolean.TRUE.equals(get(RESTRICTED));
    }

    public void setRestricted(boolean restricted) {
        put(RESTRICTED, restricted);
    }
}
