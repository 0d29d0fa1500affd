/*
 * Abstract placeholder type that holds no state and no methods.
 */
package cylerel.shared.persistent;

public abstract class ValueBase {
}
