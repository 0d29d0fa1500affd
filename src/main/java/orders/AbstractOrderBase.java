/*
 * Declares an empty abstract class with no fields or methods.
 */
package orders;

public abstract class AbstractOrderBase {}
