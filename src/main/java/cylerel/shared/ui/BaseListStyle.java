/*
 * Empty abstract base class; it declares no fields or methods.
 */
package cylerel.shared.ui;

public abstract class BaseListStyle {

}
