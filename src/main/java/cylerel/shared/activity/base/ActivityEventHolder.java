/*
 * Abstract class with no members; any behavior comes from subclasses alone.
 */
package cylerel.shared.activity.base;

public abstract class ActivityEventHolder {
}
