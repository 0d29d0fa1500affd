/*
 * Builds the set of table columns for a subclass and keeps it current. The set is the shared
 * defaults plus the subclass's keys plus columns switched on by feature flags and tablet mode,
 * minus the fields returned by ContractDetailsNavigator.createTracker(). refreshColumns rebuilds
 * the set and swaps it in only when it differs from the current one. The subclass is notified only
 * if it also agrees to a refresh. Header text comes from appendHeader, which subclasses may
 * override, through the final getHeader.
 */
package columnsettings;

import fields.FieldIds;
import fields.FieldSet;

import control.Control;
import control.ControlFlags;

import java.util.Collection;

import app.contract.ContractDetailsNavigator;

public abstract class ColumnSettingsBase {
   public static final FieldSet DEFAULT_COLUMNS = new FieldSet(
         FieldIds.A,
         FieldIds.X,
         FieldIds.t,
         FieldIds.u,
         FieldIds.v,
         FieldIds.x,
         FieldIds.y,
         FieldIds.V,
         FieldIds.B,
         FieldIds.Z,
         FieldIds.E1,
         FieldIds.U0,
         FieldIds.F1,
         FieldIds.P1,
         FieldIds.Q1,
         FieldIds.b1,
         FieldIds.X1,
         FieldIds.q1,
         FieldIds.O1,
         FieldIds.k2);

   public int widthA;
   public int widthB;
   public int widthC;
   /**
    * This initializer runs before a subclass constructor body, so buildColumns, and with it the
    * abstract getColumnKeys, must not rely on subclass fields that are set in that constructor.
    */
   public FieldSet currentColumns = buildColumns();

   public void onAttach() {
   }

   public void appendHeader(StringBuilder sb) {
      ColumnHeaderFormatter.appendWidth(sb);
      ColumnHeaderFormatter.appendLabel(sb);
      ColumnHeaderFormatter.appendDescription(sb);
   }

   public FieldSet buildColumns(){
      final FieldSet columns = new FieldSet(DEFAULT_COLUMNS);

      columns.addAll(getColumnKeys());
 
      // The ControlFlags returned here decide the portfolio, trade and chart columns that are
      // added below.
      ControlFlags instance = Control.getInstance().pinRequired();

      if (instance.isPortfolioEnabled()) {
         columns.add(FieldIds.t1);
      }
      if (instance.isTradeEnabled()) {
         columns.add(FieldIds.u1);
      }

      if (instance.isChartEnabled()) {
         columns.add(FieldIds.v1);
      }

      // Tablet mode re-adds x, t, u and v, which already appear in DEFAULT_COLUMNS, together with
      // L1 and a0.
      if (ControlFlags.isTabletMode()) {
         columns.add(FieldIds.L1);
         columns.add(FieldIds.x);
         columns.add(FieldIds.t);
         columns.add(FieldIds.u);
         columns.add(FieldIds.v);
         columns.add(FieldIds.a0);
      }

      // Removal runs last, so a field in the tracker set is excluded even when the defaults, the
      // subclass or a flag added it.
      columns.removeAll(ContractDetailsNavigator.createTracker());

      return columns;
   }

   public abstract Collection getColumnKeys();

   public abstract boolean shouldRefresh();
   public abstract void onColumnsChanged();

   public FieldSet getColumns() {
      return currentColumns;
   }

   public void refreshColumns() {
      FieldSet colums = buildColumns();

      // The new set replaces the old one whenever it differs, even if shouldRefresh returns false.
      // shouldRefresh gates only the onColumnsChanged callback.
      if (FieldIds.isDifferent(currentColumns, colums)) {
         currentColumns = colums;

         if (shouldRefresh()) {
            ColumnSettingsBase.this.onColumnsChanged();
         }
      }
   }

   public final String getHeader() {
      final StringBuilder sb = new StringBuilder();
      appendHeader(sb);
      return sb.toString();
   }

}
