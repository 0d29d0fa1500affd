package holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.orders.OrderRow;
import orderrows.OrderRowViewHolder;
import orders.OrderRecord2;
import util.StringUtils;

/**
 * One order of a contract as its contract details show it (the orders list and the order's bottom sheet): side,
 * size and symbol, the order's details (type, price), and its status. The texts are added to the given row view.
 * A clickable row (a list's) opens the order when tapped; the bottom sheet's own row is not.
 */
public class ContractOrderViewHolder {
    private final View m_row;
    private final TextView m_title;
    private final TextView m_details;
    private final TextView m_status;

    public ContractOrderViewHolder(View row, boolean clickable) {
        m_row = row;
        LinearLayout texts = new LinearLayout(row.getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        m_title = new TextView(row.getContext());
        m_details = new TextView(row.getContext());
        m_status = new TextView(row.getContext());
        texts.addView(m_title);
        texts.addView(m_details);
        texts.addView(m_status);
        if (row instanceof ViewGroup) {
            ((ViewGroup) row).addView(texts, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        row.setClickable(clickable);
    }

    public View getRow() {
        return m_row;
    }

    /** Shows the row's order: "BUY 10 MSFT", its details, its status. */
    public void bind(OrderRow row) {
        OrderRecord2 order = row.getOrder();
        m_title.setText(OrderRowViewHolder.title(row));
        String details = row.getDetails();
        m_details.setText(details);
        m_details.setVisibility(StringUtils.isNotEmpty(details) ? View.VISIBLE : View.GONE);
        m_status.setText(order != null ? order.getOrderStatus() : row.getType());
    }
}
