/*
 * Table adapter for live order rows. Each row's class chooses its view type, layout and text
 * resource: separator, clarification or grouped rows get their own entries, and all others defer
 * to the base adapter. Sorting goes through OrderSortModel, which sorts only the rows that are not
 * highlighted and appends highlighted ones afterwards. Item ids come from order ids, and
 * hasMatchingSelection checks the visible items against the logic's selected ids. After each
 * column action the adapter saves the sort order.
 */
package orderlist;

import android.content.Context;

import sorting.BaseComparator;
import sorting.TableSortingModel;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.ui.table.BaseTableAdapter;
import cylerel.shared.ui.table.CancelRowFactory;
import cylerel.shared.ui.table.OrderRowFactory;
import cylerel.shared.ui.table.QuoteRowFactory;
import cylerel.shared.ui.table.SelectableCell;
import cylerel.shared.ui.table.TableAdapterBase;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableFooter;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableLayoutProvider;

import model.BaseColumnModel;

import resources.LayoutIds;

import app.orders.AccountLiveOrdersLogic;
import cylerel.activity.trades.ClarificationRow;

import utils.LogUtils;
import model.TableRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OrderListAdapter extends TableAdapterBase {
   /**
    * Three layouts for the special row kinds, chosen by rendererOf: separators use orderRenderers,
    * clarifications use cancelRenderers and grouped rows use quoteRenderers.
    */
   public final TableLayout orderRenderers = new TableLayout(TableLayout.wrap(new OrderRowFactory()));
   public final TableLayout cancelRenderers = new TableLayout(TableLayout.wrap(new CancelRowFactory()));
   public final TableLayout quoteRenderers = new TableLayout(TableLayout.wrap(new QuoteRowFactory()));

   public OrderListAdapter(ActivityFeatures parent, OrderHolder model) {
      this(parent, model, LayoutIds.V0, TableLayoutProvider.defaultLayout());
   }

   public OrderListAdapter(ActivityFeatures parent, OrderHolder model, int headerResId, TableLayout layout) {
      super(parent, model, headerResId, layout);
   }

   @Override
   public boolean hasMatchingSelection() {
      List<LiveOrderRow> currentRows = this.getActiveRows();
      TableSortingModel model = this.getModel();
      OrderHolder parent = (OrderHolder) getParentItem();

      // With no parent, no active rows or no model there is nothing to compare, so the method
      // treats the selection as matching.
      if (parent == null || currentRows.isEmpty() || model == null) {
         return true;
      }

      final Set selectedOrders = ((AccountLiveOrdersLogic) parent.getLogic()).getOrderState().getSelectedIds();

      // A parent with a null selection set reports no match, unlike the empty cases above.
      if (selectedOrders == null) {
         return false;
      }

      final List visibleOrders = model.getItems();

      // True as soon as one visible item's orderId is in the selected set. Every item must be a
      // LiveOrderRow for the cast to hold.
      return visibleOrders.stream().anyMatch(e -> selectedOrders.contains(((LiveOrderRow) e).orderId()));
   }

   @Override public TableSortingModel createTableModel(Context context) {
      return new OrderSortModel(context, this);
   }

   @Override public TableFooter createFooter(TableAdapterBase adapter) {
      return null;
   }

   public static class OrderSortModel extends TableSortingModel {
      public OrderSortModel(Context context, BaseTableAdapter adapter) {
         super(context, adapter);
      }

      public static int compareRows(OrderSortModel instance, int col, BaseColumnModel l,
            BaseColumnModel r) {
         return instance.compare(col, l, r);
      }

      /**
       * Overrides isSortEnabled when non-null: FALSE turns sorting off, and null defers to the
       * base model.
       */
      public Boolean pendingSelection;

      @Override
      public boolean isSortEnabled() {
         return pendingSelection != null
               ? pendingSelection.booleanValue() :
                 super.isSortEnabled();
      }

      @Override
      public void onColumnSelected(TableColumn column) {
         TableColumn current = getSelectedColumn();

         // On a selectable column that is not the current one, the column is simply selected. On
         // the current column with no selected index, it is re-selected, and pendingSelection
         // becomes null if the cell ends up checked or FALSE if it does not. Any non-selectable
         // column clears the override and deselects a selectable current column. In every case the
         // base handler runs afterwards.
         if ((column instanceof SelectableCell) && ((SelectableCell)column).isSelectable()) {
            SelectableCell cell = (SelectableCell)column;

            if (current != column) {
               cell.select();
            } else if (getSelectedIndex() == -1) {
               cell.select();
               pendingSelection = cell.isChecked() ? null : Boolean.FALSE;
            }
         } else {
            pendingSelection = null;

            if (current instanceof SelectableCell && ((SelectableCell)current).isSelectable()) {
               ((SelectableCell)current).deselect();
            }
         }
         super.onColumnSelected(column);
      }

      @Override
      public List sortAndFilter(List currentRows) {
         final BaseComparator sorter = createSorter();
         List<BaseColumnModel> rows = new ArrayList<>();
         List<BaseColumnModel> toAppend = new ArrayList<>();

         // highlighted rows are kept out of sorting and appended at the end
         for (final Object item : currentRows) {
            final LiveOrderRow liveOrderRow = (LiveOrderRow) item;
            if (liveOrderRow.isHighlighted()) {
               toAppend.add(liveOrderRow);
            } else {
               rows.add(liveOrderRow);
            }
         }

         // The sorter is given a separate list of the unsorted rows before sortRows orders them.
         sorter.setRows(new ArrayList<>(rows));
         final List<BaseColumnModel> sortedRows = sortRows(rows, sorter);

         List result = new ArrayList<>(sortedRows);

         if (LogUtils.isNotEmpty(toAppend)) {
            result.addAll(toAppend);
         }

         return result;
      }

      /** Sorts the rows in place with this model's sorter (createSorter); returns them. */
      @Override
      public <T> List<T> sort(List<T> rows) {
         final BaseComparator sorter = createSorter();
         sorter.setRows(new ArrayList<>(rows));
         // List.sort is in place, so the caller's list is reordered and returned.
         rows.sort((l, r) -> sorter.compare((TableRow) l, (TableRow) r));
         return rows;
      }

      public BaseComparator createSorter() {
         return new BaseComparator() {
            @Override
            public int compare(TableRow l, TableRow r) {
               // When no sort is active, the comparison falls back to BaseComparator's own
               // compare.
               if (isSortActive()) {
                  return compareRows(OrderSortModel.this, getSelectedIndex(), (LiveOrderRow)l,
                        (LiveOrderRow)r);
               }
               return super.compare(l, r);

            }
         };
      }
   }

   @Override
   public int getRowViewType(BaseColumnModel row) {
      return viewTypeOf((LiveOrderRow) row);
   }

   @Override
   public TableLayout getRowLayout(BaseColumnModel row) {
      return rendererOf((LiveOrderRow) row);
   }

   @Override
   public int getRowResId(BaseColumnModel row) {
      return textResOf((LiveOrderRow) row);
   }

   /**
    * The instanceof checks run in order, so a row of more than one class gets the first match.
    * Android requires each view type to lie between 0 and getViewTypeCount() minus 1, here 0 to 3.
    */
   public int viewTypeOf(LiveOrderRow row) {
      if (row instanceof SeparatorRow) {
         return 1;
      }
      if (row instanceof ClarificationRow) {
         return 2;
      }
      if (row instanceof GroupedOrderRow) {
         return 3;

      }
      return super.getRowViewType(row);
   }

   @Override
   public long getItemId(int position) {
      // Any exception, such as a position out of range or a row that is not a LiveOrderRow, falls
      // back to the base adapter's id.
      try {
         return ((LiveOrderRow) getVisibleRows().get(position)).orderId();
      } catch (Exception e) {
         return super.getItemId(position);
      }
   }

   @Override
   public int getViewTypeCount() {
      return 4;
   }

   public TableLayout rendererOf(LiveOrderRow row) {
      if (row instanceof SeparatorRow) {
         return orderRenderers;
      }
      else if (row instanceof ClarificationRow) {
         return cancelRenderers;
      }
      else if (row instanceof GroupedOrderRow) {
          return quoteRenderers;
      }
      return super.getRowLayout(row);
   }

   @Override
   public boolean hasStableIds() {
      // Stable ids rest on getItemId, which normally uses orderId, so each visible row's order id
      // should be unique.
      return true;
   }


   public int textResOf(LiveOrderRow row) {
      if (row instanceof SeparatorRow) {
         return LayoutIds.G;
      }
      else if (row instanceof ClarificationRow ) {
         return LayoutIds.k0;
      }
      else if (row instanceof GroupedOrderRow) {
         return LayoutIds.n1;
      }
      return super.getRowResId(row);
   }

   @Override
   public boolean isEnabled(int position) {
      // Highlighted rows are shown but reported as disabled, matching their exclusion from
      // sorting.
      return !((LiveOrderRow) getVisibleRows().get(position)).isHighlighted();
   }

   public OrderHolder getParentModel() {
      return (OrderHolder) getParentItem();
   }

   public OrderSortModel getModel() {
      return (OrderSortModel) super.getExpandHelper();
   }

   public void refreshOrders() {
      updateRows(false, false);
   }

   @Override
   public void notifyChange() {
      // Rows are updated before the base class notifies observers, so those observers see the new
      // rows.
      refreshOrders();
      super.notifyChange();
   }

   @Override
   public void refreshViewPort() {
      // The sort order is restored and a refresh forced before the base viewport refresh.
      restoreSortOrder(null);
      forceRefresh();
      super.refreshViewPort();
   }

   @Override
   public boolean handleColumnAction(TableColumn column, Boolean manual, boolean isSystemCall, boolean isContextMenuCall) {
      // The base result is ignored. The sort order is saved with the column key and manual flag,
      // and the method always returns true.
      super.handleColumnAction(column, manual, isSystemCall, isContextMenuCall);
      saveSortOrder(null, column.getKey(), manual);
      return true;
   }
}
