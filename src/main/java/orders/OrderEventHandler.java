/*
 * Adapts account messages for one order to an OrderStatusCallback. Each message becomes an
 * OrderRecord, filled by OrderFields.populate and passed to onStatus; errors and timeouts are
 * forwarded unchanged. isFinished is always false, so the handler keeps receiving until it is
 * removed elsewhere. tryHandle reads a message as an OrderSubmitMessage and claims it when its
 * order id equals the listener's. It forwards the warnings map only when that map is non-empty.
 */
package orders;

import java.util.Map;

import command.BaseCommand;
import messages.AccountMessage;

public class OrderEventHandler extends BaseCommand {
    public final OrderStatusCallback listener;
    /**
     * Stored and exposed through isForwardOnly; nothing in this class reads it.
     */
    public final boolean forwardOnly;

    public OrderEventHandler(OrderStatusCallback listener, boolean forwardOnly) {
        this.listener = listener;
        this.forwardOnly = forwardOnly;
    }

    @Override
    public void onError(String error) {
        // The listener is used without a null check, so it must be non-null.
        listener.onFail(error);
    }

    @Override
    public void onTimeout() {
        listener.onTimeout();
    }

    @Override
    public void onMessage(AccountMessage accountMessage) {
        // The record is built from the message, then populated from the same message before being
        // delivered.
        OrderRecord orderRecord = new OrderRecord(accountMessage);
        OrderFields.populate(accountMessage, orderRecord);

        listener.onStatus(orderRecord);
    }

    /** A status subscription: the order's later statuses come on the request until OrderSubscription.cancelSubscription drops it. */
    @Override
    public boolean isFinished() {
        return false;
    }

    public boolean isForwardOnly() {
        return forwardOnly;
    }

    /**
     * Returns true for any matching order id, even when there are no warnings, so the caller
     * treats the message as consumed. Returns false for other orders.
     */
    public boolean tryHandle(AccountMessage accountMessage) {
        OrderSubmitMessage submitMessage = new OrderSubmitMessage(accountMessage);

        if (util.StringUtils.equalValues(this.listener.orderId(), submitMessage.getOrderId())) {
            Map resultMap = submitMessage.getWarnings();
            if (resultMap != null && resultMap.size() > 0) {
                this.listener.onUpdate(resultMap, submitMessage.getOrderId(), submitMessage.getParentOrderId(), submitMessage.getMessageText());
            }
            return true;
        }

        return false;
    }
}
