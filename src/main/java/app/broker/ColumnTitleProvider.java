/*
 * Supplies a column's text and its formatted form from a column id and row descriptor.
 */
package app.broker;

import cylerel.shared.columnchooser.ColumnDescriptor;

public interface ColumnTitleProvider {
    String getColumnText(final int idValue, final ColumnDescriptor rowData);

    String formatColumn(final int idValue, final ColumnDescriptor rowData);
}
