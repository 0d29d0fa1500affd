/*
 * Abstract base type with no members; subclasses supply all behaviour.
 */
package cylerel.shared.activity.orders;

abstract public class OrderSectionBase {

}
