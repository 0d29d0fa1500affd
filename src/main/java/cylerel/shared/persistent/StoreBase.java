/*
 * Memberless abstract class, so subclasses gain only Object's methods.
 */
package cylerel.shared.persistent;

public abstract class StoreBase {
}
