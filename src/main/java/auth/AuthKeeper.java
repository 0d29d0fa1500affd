package auth;

/** Keeps the device's push authentication token (BaseClient.getTokenCache) until it is cleared. */
public interface AuthKeeper {

    /** The kept token, null when there is none. */
    Object getToken();

    /** Forgets the kept token. */
    void clear();
}
