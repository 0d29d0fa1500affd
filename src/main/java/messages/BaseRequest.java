package messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.connection.connect.BaseMessage;

import fields.AccountField;
import fields.AccountFieldValue;
import fields.AccountFields;

/**
 * A request to the server: a message type (tag 35), a request id (tag 320) and fields.
 * encode() gives the text sent, "35=type<SOH>320=id<SOH>" then each field "tag=value<SOH>"
 * (subclasses may write the fields themselves in appendFields). The reply comes back with the
 * same request id.
 */
public class BaseRequest extends BaseMessage implements FieldContainer {

    public static final long DEFAULT_TIMEOUT_MS = 30000L;

    private final String type;
    private final List<AccountField> fields = new ArrayList<>();
    private volatile String requestId;
    private long seqId = -1;
    private long timeoutMs = DEFAULT_TIMEOUT_MS;
    private boolean noWait;
    private String built;

    public BaseRequest(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String name() {
        return type;
    }

    // --- set-up

    /** Gives the request its id unless it has one. */
    public void initialize() {
        if (requestId == null) {
            AccountFields.REQUEST_FACTORY.newRequestId(this);
        }
    }

    public void initRequest() {
        initialize();
    }

    /** Set-up before the fields are added (gives the request its id). */
    public void prepare() {
        initialize();
    }

    /** Whether the request is sent as encodeDefault gives it (with the account); by default not. */
    public boolean isDefault() {
        return false;
    }

    /** Whether the request may be sent now; by default always. */
    public boolean isRequestable() {
        return true;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
        built = null;
    }

    public long getSeqId() {
        return seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** The sender does not wait for a reply to this request. */
    public void markNoWait() {
        noWait = true;
    }

    public boolean isNoWait() {
        return noWait;
    }

    public boolean isOrderRequest() {
        return false;
    }

    public boolean isOrderMessage() {
        return isOrderRequest();
    }

    // --- fields

    /** Adds a field; null adds nothing. */
    public void addField(AccountField field) {
        if (field != null) {
            fields.add(field);
            built = null;
        }
    }

    public void add(AccountField field) {
        addField(field);
    }

    /** Replaces every field of the same tag by this one. */
    public void setField(AccountField field) {
        if (field == null) {
            return;
        }
        removeField(field.getTag());
        addField(field);
    }

    public void removeField(int tag) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i).getTag() == tag) {
                fields.remove(i);
            }
        }
        built = null;
    }

    /** The text of the first field whose tag is that number, null when none (or not a number). */
    public String findValue(String tag) {
        try {
            return getValue(Integer.parseInt(tag.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** A field's text by its tag number; subclasses may read it elsewhere. */
    public String getFieldValue(String tag) {
        return findValue(tag);
    }

    /** The first field with that tag, null when there is none. */
    public AccountField getField(int tag) {
        for (AccountField f : fields) {
            if (f.getTag() == tag) {
                return f;
            }
        }
        return null;
    }

    public List<AccountField> getFields(AccountFields.FieldSpec spec) {
        List<AccountField> out = new ArrayList<>();
        for (AccountField f : fields) {
            if (f.getTag() == spec.getTag()) {
                out.add(f);
            }
        }
        return out;
    }

    /** The request's fields in order (its entries). */
    @SuppressWarnings("rawtypes")
    public List getFields() {
        return getItems();
    }

    public List<AccountField> getEntries() {
        return getItems();
    }

    public List<AccountField> getItems() {
        return Collections.unmodifiableList(fields);
    }

    /** The text of the field at index, null when out of range. */
    public String getValueAt(int index) {
        if (index < 0 || index >= fields.size()) {
            return null;
        }
        AccountField f = fields.get(index);
        return f instanceof AccountFieldValue ? ((AccountFieldValue) f).getText() : String.valueOf(f.getValue());
    }

    @Override
    public List<String> getValues(int tag) {
        List<String> out = null;
        for (AccountField f : fields) {
            if (f.getTag() == tag) {
                if (out == null) {
                    out = new ArrayList<>();
                }
                out.add(f instanceof AccountFieldValue ? ((AccountFieldValue) f).getText() : String.valueOf(f.getValue()));
            }
        }
        if (out == null) {
            // a subclass that writes its fields in appendFields keeps them only in the text
            return MessageParser.parse(build()).getValues(tag);
        }
        return out;
    }

    // --- encoding

    /** Writes the message type; the request id follows it. */
    public void writeHeader(StringBuffer data) {
        AccountFields.MESSAGE_TYPE.append(data, type);
    }

    /** Writes the fields; subclasses that build their fields as text override this. */
    public void appendFields(StringBuffer buffer) {
        for (AccountField f : fields) {
            String text = f instanceof AccountFieldValue ? ((AccountFieldValue) f).getText() : String.valueOf(f.getValue());
            if (text != null) {
                buffer.append(f.getTag()).append('=').append(encodeParam(text)).append(AccountFields.SOH);
            }
        }
    }

    /** How a field's value is written: by default without SOH, which would end the field. */
    public String encodeParam(String param) {
        return param == null ? null : param.replace(AccountFields.SOH, ' ');
    }

    /** A value written as it is. */
    public String plainParam(String param) {
        return param;
    }

    /** Builds (and keeps) the text of the request. */
    public String build() {
        if (built == null) {
            initialize();
            StringBuffer data = new StringBuffer();
            writeHeader(data);
            AccountFields.REQUEST_ID.appendTo(data, requestId);
            appendFields(data);
            built = data.toString();
        }
        return built;
    }

    /** The text sent for the client; only a default-encoded request names the account. */
    @Override
    public String encode(String clientId) {
        return isDefault() ? encodeDefault(clientId) : build();
    }

    /** The request's text with the account (tag 1) after the header. */
    public String encodeDefault(String accountId) {
        String text = build();
        if (accountId == null || accountId.isEmpty()) {
            return text;
        }
        StringBuffer b = new StringBuffer();
        AccountFields.ACCOUNT.appendTo(b, accountId);
        String header = AccountFields.MESSAGE_TYPE.getTag() + "=" + type + AccountFields.SOH
                + AccountFields.REQUEST_ID.getTag() + "=" + requestId + AccountFields.SOH;
        return text.startsWith(header) ? header + b + text.substring(header.length()) : b + text;
    }

    public String encode() {
        return encode(null);
    }

    @Override
    public String toString() {
        return build().replace(AccountFields.SOH, '|');
    }
}
