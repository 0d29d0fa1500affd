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

    /** A header row (not a data row): sorts leave it out of their own ranking. */
    default boolean isHeader() {
        return isGroupHeader();
    }

    // The row tree (an order and its child orders): rows outside a tree keep these defaults.

    default void setLevel(int level) {
    }

    default Long getParentId() {
        return null;
    }

    default Long getRecordId() {
        return null;
    }

    default Long[] getChildIds() {
        return null;
    }

    default void setChildIds(Long[] childIds) {
    }

    default boolean hasParent() {
        return false;
    }

    /** The order id of an order row; null for other rows. */
    default Long orderId() {
        return null;
    }
}
