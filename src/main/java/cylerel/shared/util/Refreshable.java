package cylerel.shared.util;

/**
 * A single method for components that can reload their shown content.
 */
public interface Refreshable {
    void refresh();

    /** Frees what the component holds once it is gone (nothing by default). */
    default void release() {
    }
}
