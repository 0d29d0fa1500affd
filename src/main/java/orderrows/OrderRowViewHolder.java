package orderrows;

import android.view.View;
import android.widget.TextView;

import app.orders.OrderRow;

import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;

import model.BaseColumnModel;

import orders.OrderRecord2;

import util.StringUtils;

/**
 * A row of an orders list: the order's title ("BUY 10 MSFT", view order_row_title) and its subtitle (order_row_subtitle:
 * its status; with its details first unless the row is a mini one).
 */
public class OrderRowViewHolder extends RowHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    private final boolean m_mini;

    public OrderRowViewHolder(View itemView, boolean mini) {
        super(itemView);
        titleView = itemView.findViewById(R.id.order_row_title);
        subtitleView = itemView.findViewById(R.id.order_row_subtitle);
        m_mini = mini;
    }

    /** An order row's title: "BUY 10 MSFT" (side, size, then the contract's name). */
    public static String title(OrderRow row) {
        OrderRecord2 order = row.getOrder();
        StringBuilder title = new StringBuilder();
        Character side = order != null ? order.getSide() : null;
        if (side != null) {
            title.append(side == 'B' ? "BUY" : side == 'S' ? "SELL" : String.valueOf(side)).append(' ');
        }
        Number size = order != null ? order.getSize() : null;
        if (size != null) {
            title.append(size).append(' ');
        }
        return title.append(StringUtils.notNull(row.getDisplayName())).toString().trim();
    }

    @Override
    public void update(BaseColumnModel model) {
        super.update(model);
        // A row without an order (a recurring investment's) is written by the subclass's holder.
        if (!(model instanceof OrderRow) || model.isPlaceholder() || ((OrderRow) model).getOrder() == null) {
            return;
        }
        OrderRow row = (OrderRow) model;
        OrderRecord2 order = row.getOrder();
        titleView.setText(title(row));
        String status = order != null ? order.getOrderStatus() : row.getType();
        String details = row.getDetails();
        subtitleView.setText(m_mini || StringUtils.isEmpty(details) ? StringUtils.notNull(status)
                : StringUtils.isEmpty(status) ? details : details + " · " + status);
    }
}
