package quotes;

/**
 * Hears a table's row clicks (the quotes screen's edit-mode and row listeners are ones); a table
 * controller is given one with setListener.
 */
public interface RowListener {

    /** The listener now works for that (recreated) screen; listeners bound to no screen ignore it. */
    default void attach(Object screen) {
    }
}
