package cylerel.shared.activity.orders;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import account.Account;
import control.Control;
import cylerel.app.R;
import orders.CancelOrderData;
import orders.OrderCallback;
import orders.OrderQueryRequest;
import orders.OrderSubmitCallback;
import strings.ResourceStrings;

/**
 * Cancels the listener's order: asks "are you sure" over the listener's activity (the negative
 * button runs negativeCalBack, closing the dialog runs dialogDismissListener), then sends the
 * cancel request for the order in the given account; the reply goes to cancelOrderProcessor.
 * Nothing happens while cancelIsAllowed says no or there is no order id.
 */
public class OrderCancelAction {

    /** The screen whose order is cancelled. */
    public interface Listener {
        Long orderId();

        boolean cancelIsAllowed();

        /** The cancel request is about to go out. */
        void cancelStarted();

        /** Hears the cancel's reply. */
        OrderCallback cancelOrderProcessor();

        /** Run when the user declines the cancel; null for nothing. */
        Runnable negativeCalBack();

        /** Hears the confirmation dialog close; null for nothing. */
        DialogInterface.OnDismissListener dialogDismissListener();

        /** The activity the confirmation shows over; null sends the cancel without asking. */
        FragmentActivity activity();
    }

    private final Listener m_listener;

    public OrderCancelAction(Listener listener) {
        m_listener = listener;
    }

    public void cancel(final Account account) {
        if (!m_listener.cancelIsAllowed() || m_listener.orderId() == null) {
            return;
        }
        FragmentActivity activity = m_listener.activity();
        if (activity == null) {
            sendCancel(account);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER))
                .setPositiveButton(ResourceStrings.getString(R.string.CANCEL_ORDER), (d, which) -> sendCancel(account))
                .setNegativeButton(ResourceStrings.getString(R.string.CANCEL), (d, which) -> {
                    Runnable negative = m_listener.negativeCalBack();
                    if (negative != null) {
                        negative.run();
                    }
                })
                .create();
        dialog.setOnDismissListener(m_listener.dialogDismissListener());
        dialog.show();
    }

    /**
     * A manual cancel time dialog still showing from a previous screen instance: its answer now
     * comes here (OK sends the cancel, Cancel runs the listener's negative action).
     */
    public void attachDialog(ManualCancelTimeDialog dialog) {
        dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(
                () -> sendCancel(null), m_listener.negativeCalBack(), null));
    }

    /** Same as cancel. */
    public void cancelOrder(Account account) {
        cancel(account);
    }

    private void sendCancel(Account account) {
        m_listener.cancelStarted();
        final OrderCallback processor = m_listener.cancelOrderProcessor();
        CancelOrderData order = new CancelOrderData(m_listener.orderId(), account != null ? account.getId() : null);
        Control.getInstance().requestOrderCancel(order, new OrderSubmitCallback() {
            @Override
            public void onOrderResult(Map warnings, Long orderId, Long parentOrderId, String status) {
                if (processor != null) {
                    // the reply as the processor reads it (its message text: an abnormal one is shown)
                    OrderQueryRequest reply = new OrderQueryRequest();
                    if (status != null) {
                        reply.add(fields.AccountFields.MESSAGE_TEXT.withValue(status));
                    }
                    processor.onOrderUpdate(reply);
                }
            }

            @Override
            public void onFail(String reason) {
                if (processor != null) {
                    processor.onError(reason);
                }
            }
        });
    }
}
