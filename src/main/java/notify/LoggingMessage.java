package notify;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * A log line sent to the server (35=LG): SEVERITY in TYPE, the text in MESSAGE_TEXT, optional
 * context in KEY and VALUE. No reply is expected.
 */
public class LoggingMessage extends BaseRequest {

    public static final String TYPE = "LG";

    /** How severe the logged event is. */
    public enum Severity { DEBUG, INFO, WARNING, ERROR }

    public LoggingMessage() {
        super(TYPE);
    }

    public static LoggingMessage create(String text, String key, String value, Severity severity) {
        LoggingMessage m = new LoggingMessage();
        m.initialize();
        m.addField(AccountFields.TYPE.of((severity != null ? severity : Severity.INFO).name()));
        m.addField(AccountFields.MESSAGE_TEXT.ofNullable(text));
        m.addField(AccountFields.KEY.ofNullable(key));
        m.addField(AccountFields.VALUE.ofNullable(value));
        return m;
    }
}
