/*
 * Trades adapter for the impact orders list. It can add a GFIS row ahead of the usual
 * notifications and gives that row its own view type, column layout and layout resource; every
 * other row goes through the base adapter. Items are keyed by trade id so their ids stay stable.
 */
package app.trades.impact;

import control.Control;
import control.ControlFlags;

import cylerel.activity.trades.TradesAdapter;
import cylerel.activity.trades.TradesFragment;
import cylerel.activity.trades.TradesTableRow;
import cylerel.app.R;
import scannercore.ContractDetails;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableColumnDefaults;
import cylerel.shared.ui.table.TableLayout;

import java.util.List;

import model.BaseColumnModel;

import strings.ResourceStrings;

public class ImpactOrdersAdapter extends TradesAdapter {
    public final TableLayout gfisRowType;

    public ImpactOrdersAdapter(TradesFragment tradesFragment) {
        // The row layout depends on whether this is a partner build.
        super(
            tradesFragment,
            ControlFlags.isPartnerBuild() ?
                R.layout.impact_hsbc_order_row :
                R.layout.impact_cd_order_row,
            TableColumnDefaults.createDefault()
        );
        // Built once and reused for every GFIS row.
        gfisRowType = new TableLayout(TableLayout.columnsOf(new TableColumn()));
    }

    @Override
    public boolean usesRowHeight() {
        return false;
    }

    @Override
    public String getPlaceholderText() {
        // Shows the loading text until the model reports loaded, then the no-items text.
        return ResourceStrings.getString(tradesModel != null && tradesModel.isLoaded() ? R.string.NO_ITEMS_TO_DISPLAY : R.string.LOADING);
    }

    @Override
    public boolean isNotificationEnabled() {
        return true;
    }

    @Override
    public void addNotification(List list, List apiV) {
        if (Control.getInstance().pinRequired().redirectMobileAuth()) {
            // Added before the base rows, and only when the pin rule redirects mobile auth.
            list.add(new GfisOrderRow());
        }
        super.addNotification(list, apiV);
    }

    @Override
    public int getRowViewType(BaseColumnModel row) {
        // Rows are cast to TradesTableRow, so every row given here must be one.
        return getRowTypeOf((TradesTableRow) row);
    }

    @Override
    public int getRowTypeOf(TradesTableRow row) {
        // The GFIS row takes view type 2; getViewTypeCount adds one type to the base count for it.
        return row instanceof GfisOrderRow ? 2 : super.getRowTypeOf(row);
    }

    @Override
    public TableLayout getRowLayout(BaseColumnModel row) {
        return getRowTypeFor((TradesTableRow) row);
    }

    @Override
    public TableLayout getRowTypeFor(TradesTableRow row) {
        return row instanceof GfisOrderRow ? gfisRowType : super.getRowTypeFor(row);
    }

    @Override
    public int getRowResId(BaseColumnModel row) {
        return getRowLayoutOf((TradesTableRow) row);
    }

    @Override
    public int getRowLayoutOf(TradesTableRow row) {
        return row instanceof GfisOrderRow ? R.layout.gfis_row : super.getRowLayoutOf(row);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        try {
            // The trade id's hash serves as the item id; a row without trade details or a trade id
            // throws and falls back to the base id.
            return ((TradesTableRow) getVisibleRows().get(position)).getTradeDetails().getTradeId().hashCode();
        } catch (Exception e) {
            return super.getItemId(position);
        }
    }
}
