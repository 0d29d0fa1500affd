package webdrv;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Asks the server to start (or drive) a web-driven screen: the command code, the contract symbol it
 * is about (KEY, SYMBOL), the screen's external id and whether the command needs a logged-in
 * session (JSON_DATA {"externalId", "loginRequired"}, the wire-format rule for parameters without
 * a tag). The reply goes to the request's command (see WebDrivenCommand).
 */
public class WebDrivenMessage extends BaseRequest {
    /** Message type of web-driven commands. */
    public static final String TYPE = "WC";

    private WebDrivenMessage() {
        super(TYPE);
    }

    public static WebDrivenMessage create(String code, String symbol, String externalId, boolean loginRequired) {
        WebDrivenMessage message = new WebDrivenMessage();
        message.add(AccountFields.KEY.create(code));
        if (symbol != null) {
            message.add(AccountFields.SYMBOL.create(symbol));
        }
        JSONObject params = new JSONObject();
        try {
            params.put("externalId", externalId);
            params.put("loginRequired", loginRequired);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        message.add(AccountFields.JSON_DATA.create(params.toString()));
        return message;
    }

}
