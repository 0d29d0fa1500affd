package cylerel.shared.ui.table;

import java.util.List;

/**
 * Listener of a table's row source (e.g. the live orders storage after a filter change): the
 * rows loaded (flush: replace rather than merge) or the error that stopped loading.
 */
public interface FilterTextChangedEvent {

    /**
     * A row shown highlighted (e.g. a notification row of the trades table).
     */
    interface Highlightable {
    }

    void onError(String errorText);

    void onLoaded(List rows, boolean flush);
}
