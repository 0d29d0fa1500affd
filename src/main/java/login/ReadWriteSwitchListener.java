package login;

/**
 * Told when the session switched between read-only and full (read-write) access.
 */
public interface ReadWriteSwitchListener {
    void onReadWriteSwitch();
}
