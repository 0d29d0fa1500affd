package quotes;

/**
 * Hears a table's row clicks (the quotes screen's edit-mode and row listeners are ones); a table
 * controller is given one with setListener.
 */
public interface RowListener {
}
