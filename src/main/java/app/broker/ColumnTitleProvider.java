package app.broker;

import cylerel.shared.columnchooser.ColumnData;

/**
 * Both methods take the same column id and row data and return text.
 */
public interface ColumnTitleProvider {
    String getColumnText(final int idValue, final ColumnData rowData);

    String formatColumn(final int idValue, final ColumnData rowData);
}
