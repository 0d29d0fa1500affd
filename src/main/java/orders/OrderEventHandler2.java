/*
 * Declares an empty abstract class with no members of its own.
 */
package orders;

public abstract class OrderEventHandler2 {}
