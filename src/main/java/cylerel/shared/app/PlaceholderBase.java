/*
 * Abstract class with no members; it can only be subclassed.
 */
package cylerel.shared.app;

abstract public class PlaceholderBase {
}
