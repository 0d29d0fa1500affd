package feature.fyi.lib.model;

/**
 * An entry of the FYI list: a notification from the server, or a notice the app adds itself.
 */
public abstract class FyiEntry {

    /**
     * Identifies the entry in the list.
     */
    public abstract String getId();

    /**
     * The server notification behind the entry; null for the app's own notices.
     */
    public FYINotification getNotification() {
        return null;
    }
}
