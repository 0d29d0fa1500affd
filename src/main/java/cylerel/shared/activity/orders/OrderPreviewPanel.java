package cylerel.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import control.Record;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import orders.OrderRulesResponse;
import pb.OrderPreviewMessages;
import resources.ViewIds;
import strings.ResourceStrings;
import util.StringUtils;

/**
 * The body of the ticket's order preview (OrderPreviewHeader's content view): the order's amount,
 * commission and total, and the account's equity with loan, initial and maintenance margin now and
 * after the trade (the sub panel, shown once a preview with the order's details came); the preview's
 * messages and errors in the message line; the total in the header's value text.
 */
public class OrderPreviewPanel {
    private final View m_panel;

    /** The panel over the preview's content view, for the ticket's contract (record) in the host ticket. */
    public OrderPreviewPanel(View panel, Record record, OrderEntryFragment host) {
        m_panel = panel;
    }

    /** Shows the preview (null: nothing, the panel is cleared). */
    public void update(OrderPreviewMessages.OrderPreviewData data, BuyingPowerSummary buyingPower, OrderRulesResponse rules) {
        if (data == null || !data.hasData()) {
            clear();
            return;
        }
        String currency = rules != null ? rules.getCashCurrency() : null;
        String suffix = StringUtils.isNotEmpty(currency) ? " " + currency : "";
        setRow(R.id.preview_amount, R.string.AMOUNT, data.getAmount(), suffix);
        setRow(R.id.preview_commission, R.string.COMMISSION, data.getCommission(), suffix);
        setRow(R.id.preview_total, R.string.TOTAL_COST, data.getTotal(), suffix);
        setMarginRow(R.id.preview_equity_with_loan, R.string.p07_preview_equity_with_loan, data.getEquityWithLoan());
        setMarginRow(R.id.preview_initial_margin, R.string.CD_MARGIN_INITIAL, data.getInitialMargin());
        setMarginRow(R.id.preview_maintenance, R.string.CD_MARGIN_MAINTENANCE, data.getMaintenance());
        TextView value = textView(ViewIds.ib);
        if (value != null) {
            value.setText(data.getTotal() != null ? data.getTotal() + suffix : "");
        }
        BaseUIUtil.setVisible(m_panel.findViewById(ViewIds.fe), data.getOrderDetails() != null);

        StringBuilder messages = new StringBuilder();
        for (String text : data.getErrors()) {
            append(messages, text);
        }
        if (data.getErrorInfo() != null) {
            append(messages, data.getErrorInfo().getMessage());
        }
        for (String text : data.getMessages()) {
            append(messages, text);
        }
        TextView messageView = getMessageView();
        if (messageView != null) {
            messageView.setText(messages);
            BaseUIUtil.setVisible(messageView, messages.length() > 0);
        }
    }

    /** Nothing shown: the rows, the header's value and the message line are emptied. */
    public void clear() {
        for (int id : new int[] {R.id.preview_amount, R.id.preview_commission, R.id.preview_total,
                R.id.preview_equity_with_loan, R.id.preview_initial_margin, R.id.preview_maintenance, ViewIds.ib}) {
            TextView view = textView(id);
            if (view != null) {
                view.setText("");
            }
        }
        TextView messageView = getMessageView();
        if (messageView != null) {
            messageView.setText("");
            BaseUIUtil.setVisible(messageView, false);
        }
    }

    /** The line the preview's messages and errors are shown in. */
    public TextView getMessageView() {
        return textView(R.id.preview_message);
    }

    private void setRow(int id, int label, String value, String suffix) {
        TextView view = textView(id);
        if (view != null) {
            view.setText(ResourceStrings.getString(label) + ": " + (value != null ? value + suffix : ""));
            BaseUIUtil.setVisible(view, value != null);
        }
    }

    /** "label: now → after (change)" from [now, change, after]. */
    private void setMarginRow(int id, int label, List<String> values) {
        TextView view = textView(id);
        if (view != null) {
            boolean shown = values != null && values.size() >= 3;
            view.setText(shown ? ResourceStrings.getString(label) + ": "
                    + ResourceStrings.formatString(R.string.p07_preview_margin_row, values.get(0), values.get(1), values.get(2)) : "");
            BaseUIUtil.setVisible(view, shown);
        }
    }

    private static void append(StringBuilder out, String text) {
        if (StringUtils.isNotEmpty(text)) {
            out.append(out.length() > 0 ? "\n" : "").append(text);
        }
    }

    private TextView textView(int id) {
        View view = m_panel != null ? m_panel.findViewById(id) : null;
        return view instanceof TextView ? (TextView) view : null;
    }
}
