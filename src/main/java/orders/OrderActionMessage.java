package orders;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * The answer to a question the server asked about an order (a warning to confirm before the order
 * goes out): the id of the question (LOCAL_ORDER_ID) and the action (ORDER_ACTION), "confirm" to go
 * on with the order or "cancel" to drop it.
 */
public class OrderActionMessage extends BaseRequest {
    public static final String TYPE = "oa";
    public static final String CONFIRM = "confirm";
    public static final String CANCEL = "cancel";

    public OrderActionMessage() {
        super(TYPE);
    }

    /** Confirms the order the question with this id was about. */
    public static OrderActionMessage create(String id) {
        return create(id, CONFIRM);
    }

    /** Drops the order the question with this id was about. */
    public static OrderActionMessage createCancel(String id) {
        return create(id, CANCEL);
    }

    private static OrderActionMessage create(String id, String action) {
        OrderActionMessage message = new OrderActionMessage();
        message.add(AccountFields.LOCAL_ORDER_ID.withValue(id));
        message.add(AccountFields.ORDER_ACTION.withValue(action));
        return message;
    }
}
