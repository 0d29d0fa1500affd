/*
 * Declares an empty abstract class in this package, with no fields or methods.
 */
package cylerel.shared.util;

public abstract class PlaceholderUtilL2
{
}
