/*
 * Empty abstract type with no members, state or behavior.
 */
package cylerel.shared.util;

public abstract class ChartRangeHolder {
}
