package cylerel.shared.ui.table;

import model.TableRow;

/**
 * Callbacks a table makes to its owner for refreshes, row visibility checks and column actions.
 */
public interface TableEventListener {
	public void onRefresh();
	public boolean isRowVisible(TableRow row);
	public boolean handleColumnAction(TableColumn column, Boolean value, boolean rowClick, boolean vertical);

}
