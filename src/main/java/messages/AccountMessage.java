package messages;

import java.util.List;

import core.ConnectionMessage;

import fields.AccountField;
import fields.AccountFields;

/**
 * A message from the server: its text ("tag=value<SOH>" fields) and those fields parsed.
 * Tag 35 holds its type and 320 the id of the request it answers (absent for unsolicited ones).
 */
public class AccountMessage implements FieldContainer, ConnectionMessage {

    private final String payload;
    private final AccountMessageBody body;

    public AccountMessage(String payload) {
        this.payload = payload == null ? "" : payload;
        this.body = MessageParser.parse(this.payload);
    }

    @Override
    public String getType() {
        return body.getValue(AccountFields.MESSAGE_TYPE.getTag());
    }

    @Override
    public String getRequestId() {
        return body.getValue(AccountFields.REQUEST_ID.getTag());
    }

    @Override
    public String payload() {
        return payload;
    }

    public String getPayload() {
        return payload;
    }

    public String getData() {
        return payload;
    }

    public AccountMessageBody getBody() {
        return body;
    }

    public AccountMessageBody fields() {
        return body;
    }

    public AccountMessageBody getFields() {
        return body;
    }

    public AccountMessageBody getHeader() {
        return body;
    }

    /** Adds a field to the parsed body (to pass the message on with more data). */
    public void add(AccountField field) {
        if (field != null) {
            StringBuffer b = new StringBuffer();
            field.appendTo(b);
            for (java.util.Map.Entry<Integer, List<String>> e : MessageParser.parse(b.toString()).entrySet()) {
                for (String v : e.getValue()) {
                    body.add(e.getKey(), v);
                }
            }
        }
    }

    @Override
    public List<String> getValues(int tag) {
        return body.getValues(tag);
    }

    @Override
    public String toString() {
        return payload.replace(AccountFields.SOH, '|');
    }
}
