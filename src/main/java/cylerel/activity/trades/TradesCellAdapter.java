/*
 * Supplies the single description column for trade rows and binds either a trade's description or
 * a no-data message into the cell. getFieldIds asks for one extra field only when the config shows
 * company names; otherwise it returns Integer.MAX_VALUE in that slot.
 */
package cylerel.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.ColumnSpec;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

import dc.TradeDetails;

import util.StringUtils;

public class TradesCellAdapter extends TableColumn implements ColumnSpec {

    public TradesCellAdapter(String[] columns) {
        super(100, 16, R.id.column_0, columns);
    }

    @Override
    public RowHolder createRowHolder(View view) {
        return new TradesViewHolder(view);
    }

    @Override
    public Integer[] getFieldIds() {
        boolean shouldShowCompanyName = PersistentConfig.instance.shouldShowCompanyName();
        return new Integer[]{shouldShowCompanyName ? 14 : Integer.MAX_VALUE};
    }

    public static class TradesViewHolder extends RowHolder {
        public final View container;
        public final TextView descriptionView;
        public final TextView noDataView;
        public final View rootView;

        public TradesViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.cell_container);
            descriptionView = (TextView) itemView.findViewById(R.id.DESCRIPTION);
            noDataView = (TextView) itemView.findViewById(R.id.no_data);
            this.rootView = itemView;
        }

        @Override
        public void bind(BaseColumnModel row) {
            if (row instanceof TradesTableRow) {
                TradesTableRow trow = (TradesTableRow) row;
                boolean isTradesRow = trow.isTradeRow();
                // Any row that isn't a trade row takes the no-data branch and is cast to
                // NoDataRow.
                boolean isNoDataRow = !isTradesRow;

                if (isNoDataRow) {
                    TradesTableRow.NoDataRow ndRow = (TradesTableRow.NoDataRow)row;
                    String msg = ndRow.getMessage();

                    noDataView.setText(msg);
                    // The message spans the full screen width, not the column width.
                    noDataView.getLayoutParams().width = BaseUIUtil.getScreenWidth(container.getContext());
                    descriptionView.setVisibility(View.GONE);
                    // Status 0, which a new NoDataRow has, centres the message; any other status
                    // aligns it to the start.
                    int  gravity = ndRow.getStatus() == 0 ? Gravity.CENTER : Gravity.START;
                    noDataView.setGravity(gravity);
                } else {
                    TradeDetails order = trow.getTrade();
                    String desc = order != null ? order.getDescription() : null;
                    // Falls back to the company name only when the description is empty; with the
                    // config off, an empty description hides the view.
                    if (StringUtils.isEmpty(desc) && PersistentConfig.instance.shouldShowCompanyName()) {
                        desc = order.getCompanyName();
                    }
                    descriptionView.setVisibility(StringUtils.isNotEmpty(desc)
                            ? View.VISIBLE : View.GONE);
                    descriptionView.setText(desc);
                }
                // Exactly one of the no-data view and the cell container is visible, and only
                // trade rows are enabled, so the no-data row can't be tapped.
                noDataView.setVisibility(isNoDataRow ? View.VISIBLE : View.GONE);
                container.setVisibility(isNoDataRow ? View.GONE : View.VISIBLE);
                rootView.setEnabled(isTradesRow);
            }
        }
    }

}
