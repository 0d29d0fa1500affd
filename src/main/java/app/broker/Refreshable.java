/*
 * A single no-argument refresh call; the implementation decides what it refreshes.
 */
package app.broker;

public interface Refreshable {
    void refresh();
}
