/*
 * Contract a table's owner uses to drive it: query selection and expansion by row position,
 * refresh, reload and notify changes, sort, scroll, select or remove rows, update single fields,
 * reach the activity and model, and schedule delayed runs.
 */
package cylerel.shared.ui.table;

import android.app.Activity;

import model.TableRow;

import quotes.RowListener;

public interface TableController {
    boolean isRowSelected(int pos);

    void runDelayed(boolean delayedNotify, int delayMillis, Runnable run);

    void refreshAll();

    Activity activity();

    TableModel getModel();

    void setListener(RowListener listener);

    void updateField(String columnKey, int value);

    void clearCache();

    void scrollToRow(int pos);

    void removeRow(int pos);

    void reload();

    void notifyChange();

    void notifyDataSetChanged();

    boolean isExpanded(int row);

    void collapseAll();

    void sortRows();

    void selectRows(int[] indexes);

    void onRowClicked(TableRow row);
}
