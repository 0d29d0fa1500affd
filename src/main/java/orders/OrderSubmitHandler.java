package orders;

import command.BaseCommand;
import messages.AccountMessage;

/**
 * The reply handler of an order sent for execution: reads the submit reply (warnings, order id,
 * parent id, message text) and hands it to the callback; a reply asking a question goes to the callback's
 * onQuestion first.
 */
public class OrderSubmitHandler extends BaseCommand {
    public final OrderSubmitCallback callback;

    public OrderSubmitHandler(OrderSubmitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(AccountMessage message) {
        OrderQuestion question = OrderQuestion.fromPayload(fields.AccountFields.JSON_PAYLOAD.find(message));
        if (question != null && callback.onQuestion(question)) {
            return;
        }
        OrderSubmitMessage reply = new OrderSubmitMessage(message);
        callback.onOrderResult(reply.getWarnings(), reply.getOrderId(), reply.getParentOrderId(), reply.getMessageText());
    }

    @Override
    public void onError(String error) {
        callback.onFail(error);
    }

    @Override
    public void onTimeout() {
        callback.onTimeout();
    }
}
