package cylerel.shared.ui.table;

/**
 * A column that makes the holders of whole rows (e.g. child order rows).
 */
public interface RowHolderFactory {
}
