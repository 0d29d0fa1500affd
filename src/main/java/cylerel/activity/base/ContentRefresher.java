package cylerel.activity.base;

/**
 * Each implementer decides what refreshing means for its content.
 */
public interface ContentRefresher {
    /**
     * Refresh content action: each class defines action to be performed
     */
    void refresh();
}
