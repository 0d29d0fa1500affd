package autoreconnect;

/**
 * A screen that shows the auto-reconnect preference and re-reads it after a reconnect.
 */
public interface AutoReconnectAware {
    void syncAutoReconnectPreference();
}
