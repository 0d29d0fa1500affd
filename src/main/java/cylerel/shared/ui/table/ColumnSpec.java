package cylerel.shared.ui.table;

/**
 * A column that spans the whole row (one cell holding the row's content).
 */
public interface ColumnSpec {
}
