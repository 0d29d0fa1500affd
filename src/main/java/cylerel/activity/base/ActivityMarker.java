/*
 * Empty marker interface; implementing it adds no methods to a class.
 */
package cylerel.activity.base;

public interface ActivityMarker {
}
