package cylerel.shared.util;

/**
 * A single method for components that can reload their shown content.
 */
public interface Refreshable {
    void refresh();
}
