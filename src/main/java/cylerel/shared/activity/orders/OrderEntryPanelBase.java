/*
 * Declares an empty abstract class with no fields or methods.
 */
package cylerel.shared.activity.orders;

abstract public class OrderEntryPanelBase {
}
