/*
 * Callbacks a table sends to its listener for header refresh, row visibility and column actions;
 * onRefresh by default just refreshes the header.
 */
package cylerel.shared.ui.table;

import model.BaseColumnModel;

public interface TableEventListener {
	public void refreshHeader();
	public boolean isRowVisible(BaseColumnModel row);
	/**
	 * The Boolean value is boxed, so implementers must allow for null.
	 */
	public boolean handleColumnAction(TableColumn column, Boolean value, boolean rowClick, boolean vertical);

	default void onRefresh() {
		refreshHeader();
	}
}
