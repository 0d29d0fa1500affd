package cylerel.shared.ui.table;

/**
 * A column that shows market data fields; the table subscribes to the field ids it returns.
 * Integer.MAX_VALUE marks a slot with no field.
 */
public interface DataColumn {
    Integer[] getColumnIds();
}
