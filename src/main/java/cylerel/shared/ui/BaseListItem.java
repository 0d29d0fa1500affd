/*
 * Empty abstract base class with no fields or methods.
 */
package cylerel.shared.ui;

public abstract class BaseListItem {

}
