/*
 * Declares an empty abstract class that carries no state or behavior.
 */
package cylerel.shared.activity.orders;

public abstract class AbstractOrderBase { }
