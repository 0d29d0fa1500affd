package cylerel.shared.ui;

/**
 * Empty base type with no members.
 */
public abstract class OrderEditProvider {
}
