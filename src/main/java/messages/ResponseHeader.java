package messages;

import fields.AccountFields;

/** The header of a server reply: its type and request id. */
public class ResponseHeader {
    private final String m_type;
    private final String m_requestId;

    public ResponseHeader(AccountMessage message) {
        m_type = message != null ? message.getType() : null;
        m_requestId = message != null ? AccountFields.REQUEST_ID.getString(message) : null;
    }

    public String type() {
        return m_type;
    }

    public String requestId() {
        return m_requestId;
    }
}
