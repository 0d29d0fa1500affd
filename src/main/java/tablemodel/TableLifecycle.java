package tablemodel;

import cylerel.shared.ui.table.TableController;

/**
 * The life of a table's data (a TableBase): a controller (the adapter showing it) is attached and
 * detached, the data follows its subscription, is reloaded, and is finally destroyed. Work that
 * needs the controller waits for it in runWhenAttached.
 */
public interface TableLifecycle {
    /** Attaches the controller showing the data (null detaches it). */
    void setModel(TableController controller);

    /** The subscription behind the data started. */
    void onSubscribed();

    /** The subscription behind the data stopped. */
    void onUnsubscribed();

    /** Asks for the data again. */
    void reloadData();

    /** Runs the task once a controller is attached (at once when one is). */
    void runWhenAttached(Runnable task);

    /** Drops the controller and any pending work. */
    void onDestroy();
}
