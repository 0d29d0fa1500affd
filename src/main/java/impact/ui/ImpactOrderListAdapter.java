package impact.ui;

import android.view.View;

import control.ControlFlags;

import cylerel.activity.base.ActivityFeatures;
import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableLayout;

import orderlist.OrderHolder;
import orderlist.OrderListAdapter;

/**
 * The impact app's live orders list: each row is one impact order row (ImpactOrderViewHolder:
 * date, description, type, status), in the partner layout for partner builds.
 */
public class ImpactOrderListAdapter extends OrderListAdapter {

    public ImpactOrderListAdapter(ActivityFeatures parent, OrderHolder model) {
        super(parent, model, ControlFlags.isPartnerBuild() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row,
                new TableLayout(TableLayout.columnsOf(new ImpactOrderColumn())));
    }

    /** The single column of an impact order row: the whole row is one ImpactOrderViewHolder. */
    public static class ImpactOrderColumn extends TableColumn {
        public ImpactOrderColumn() {
            super("impactOrder", 100);
        }

        @Override
        public RowHolder createRowHolder(View view) {
            return new ImpactOrderViewHolder(view);
        }
    }
}
