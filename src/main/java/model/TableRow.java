package model;

/**
 * A row of a table (an order, a position, a push message), as the table cells see it.
 */
public interface TableRow {

    /**
     * Locked rows are the expanded ones.
     */
    boolean isLocked();

    /**
     * A group header row carries no values of its own; cells show nothing for it.
     */
    default boolean isGroupHeader() {
        return false;
    }
}
