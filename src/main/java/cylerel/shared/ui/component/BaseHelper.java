/*
 * Empty abstract base type for helpers; it declares no members.
 */
package cylerel.shared.ui.component;

public abstract class BaseHelper {
}
