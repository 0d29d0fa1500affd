package app.table;

import cylerel.shared.ui.table.Expandable;

/**
 * Expandable table row that also exposes a string key through getKey.
 */
public interface KeyedTableRow extends Expandable {
    String getKey();

    /** The row is hidden (not shown in its list); by default when it is not expanded. */
    default boolean isHidden() {
        return !isExpanded();
    }

    /** The row is shown in its list: when it is not hidden. */
    default boolean isVisible() {
        return !isHidden();
    }
}
