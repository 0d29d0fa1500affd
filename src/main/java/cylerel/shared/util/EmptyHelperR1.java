/*
 * Declares an empty abstract class that holds no fields or methods.
 */
package cylerel.shared.util;

public abstract class EmptyHelperR1 {
}
