package cylerel.shared.ui.table;

/**
 * Picks rows (or other items) out of a list.
 */
public interface RowFilter<T> {
    boolean accept(T item);
}
