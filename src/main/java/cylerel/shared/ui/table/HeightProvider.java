/*
 * Single-method interface for reporting a table header's height as an int.
 */
package cylerel.shared.ui.table;

public interface HeightProvider {
    public int getHeaderHeight();
}
