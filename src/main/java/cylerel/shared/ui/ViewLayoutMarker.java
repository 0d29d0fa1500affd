/*
 * Declares an empty abstract class with no fields or methods.
 */
package cylerel.shared.ui;

public abstract class ViewLayoutMarker {}
