package cylerel.shared.activity.orders;

import java.util.HashMap;
import java.util.Map;

import command.BaseCommand;
import fields.AccountFields;
import messages.AccountMessage;
import orders.OrderQuestion;
import orders.OrderSubmitMessage;

/**
 * Reply handler of the answers an order screen sends (Control.sendOrderReply): a reply asking a
 * further question shows it; any other reply is the order's result (warnings, order id, parent id,
 * status), handed to the screen after its hourglass is cleared; a failure is shown as a message.
 */
public class OrderMessageHandler extends BaseCommand {
    public final OrderBaseActivity owner;

    public OrderMessageHandler(OrderBaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(AccountMessage message) {
        OrderQuestion question = OrderQuestion.fromPayload(AccountFields.JSON_PAYLOAD.find(message));
        owner.clearHourglassAndRefresh();
        if (question != null) {
            owner.showOrderQuestion(question);
            return;
        }
        OrderSubmitMessage reply = new OrderSubmitMessage(message);
        Map warnings = reply.getWarnings();
        owner.onOrderResult(warnings != null ? warnings : new HashMap(), reply.getOrderId(), reply.getParentOrderId(), reply.getMessageText());
    }

    @Override
    public void onFailure(String error) {
        owner.clearHourglassAndRefresh();
        owner.setMessageState(error);
    }
}
