package webdrv;

import fields.AccountFields;
import fields.AccountFields.Kind;
import fields.AccountFields.NumericTag;
import messages.BaseRequest;

/**
 * Asks the server to start (or drive) a web-driven screen: the command code, the contract symbol it
 * is about, the screen's external id, and whether the command needs a logged-in session. The reply
 * goes to the request's command (see WebDrivenCommand).
 */
public class WebDrivenMessage extends BaseRequest {
    /** Message type of web-driven commands. */
    public static final String TYPE = "WD";
    public static final NumericTag EXTERNAL_ID = new NumericTag(7300, "EXTERNAL_ID", Kind.STRING);
    public static final NumericTag LOGIN_REQUIRED = new NumericTag(7301, "LOGIN_REQUIRED", Kind.BOOL);

    private WebDrivenMessage() {
        super(TYPE);
    }

    public static WebDrivenMessage create(String code, String symbol, String externalId, boolean loginRequired) {
        WebDrivenMessage message = new WebDrivenMessage();
        message.add(AccountFields.KEY.create(code));
        if (symbol != null) {
            message.add(AccountFields.SYMBOL.create(symbol));
        }
        if (externalId != null) {
            message.add(EXTERNAL_ID.create(externalId));
        }
        message.add(LOGIN_REQUIRED.create(loginRequired ? "1" : "0"));
        return message;
    }

}
