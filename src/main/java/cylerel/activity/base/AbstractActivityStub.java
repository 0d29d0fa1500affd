/*
 * Declares an empty abstract class with no fields or methods.
 */
package cylerel.activity.base;

public abstract class AbstractActivityStub {
}
