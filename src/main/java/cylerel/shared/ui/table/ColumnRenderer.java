package cylerel.shared.ui.table;

/**
 * A column that renders its cells itself (text cells of the contract details tables).
 */
public interface ColumnRenderer {
}
