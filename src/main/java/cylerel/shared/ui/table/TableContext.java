package cylerel.shared.ui.table;

/**
 * The owner a data table works for (a screen or its subscription), seen by the table's adapter as
 * its host.
 */
public interface TableContext extends TableHost {
}
