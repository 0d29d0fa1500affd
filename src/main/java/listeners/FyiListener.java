package listeners;

/**
 * A screen that shows FYI state (header badge, notification tabs): told when the FYI list changed
 * and when the count of "in a nutshell" FYIs changed. Not the FYI settings listener
 * (cylerel.shared.fyi.FyiListener).
 */
public interface FyiListener {

    /** The FYI list or its unread count changed. */
    void onFyisUpdated();

    /** The count of "in a nutshell" FYIs changed. */
    void onInNutshellFyiCountUpdated();
}
