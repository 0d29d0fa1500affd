/*
 * An abstract type with no fields or methods, only for subclassing.
 */
package cylerel.shared.ui.table;

public abstract class TableItem {}
