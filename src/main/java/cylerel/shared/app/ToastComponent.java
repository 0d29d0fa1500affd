/*
 * Abstract class with no members; it carries no state or behavior.
 */
package cylerel.shared.app;

public abstract class ToastComponent {
}
