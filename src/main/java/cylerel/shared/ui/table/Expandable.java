package cylerel.shared.ui.table;

/**
 * A row that can report and change whether it is expanded.
 */
public interface Expandable {
    /**
     * @return {@code true} for a row that is expanded
     */
    boolean isExpanded();

    void setExpanded(boolean expanded);
}
