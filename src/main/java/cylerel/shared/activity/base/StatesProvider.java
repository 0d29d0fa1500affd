/*
 * Supplies an ActivityState to its callers.
 */
package cylerel.shared.activity.base;

public interface StatesProvider {
    ActivityState states();
}
