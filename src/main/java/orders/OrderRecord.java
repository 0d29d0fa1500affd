/*
 * Builds order request records in three ways: empty with code "m"; from an incoming message with
 * code "?", copying its status flag, conidex value and order id; or through create, which sets a
 * sequence id and a status flag for a given order.
 */
package orders;

import fields.AccountFields;
import messages.AccountMessage;
import messages.AccountMessageBody;
import messages.BaseRequest;
import util.StringUtils;

public class OrderRecord extends BaseRequest {
    public OrderRecord() {
        super("m");
    }

    public OrderRecord(AccountMessage msg) {
        super("?");
        final AccountMessageBody body = msg.getBody();
        addField(AccountFields.orderStatusFlagTag.toField(AccountFields.orderStatusFlagTag.extract(body)));
        addField(AccountFields.conidexValueTag.toField(AccountFields.conidexValueTag.extract(body)));
        addField(AccountFields.orderIdTag.toLongField(AccountFields.orderIdTag.extract(body)));
    }

    /**
     * Sets the sequence id before initRequest, then adds the flag and the order id.
     */
    public static OrderRecord create(Long orderId, boolean toCancel, long seqId) {
        final OrderRecord ret = new OrderRecord();
        ret.setSeqId(seqId);
        ret.initRequest();
        // A cancel sends "S" and anything else sends "Q". isCancelled tests for "C"
        // case-insensitively, so neither flag set here reads as cancelled.
        ret.addField(AccountFields.orderStatusFlagTag.toField(toCancel ? "S" : "Q"));
        ret.addField(AccountFields.orderIdTag.toLongField(orderId));
        return ret;
    }

    public boolean hasConidex() {
        return StringUtils.isNotEmpty(AccountFields.conidexValueTag.getString(this));
    }

    public boolean isCancelled() {
        return StringUtils.equalsIgnoreCase(AccountFields.orderStatusFlagTag.getString(this), "C");
    }

    @Override
    public String encode(String clientId) {
        return encodeDefault(clientId);
    }

    @Override
    public boolean isOrderRequest() {
        return true;
    }
}
