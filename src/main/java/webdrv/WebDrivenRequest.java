package webdrv;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * A JSON request of a web-driven kind (its type code, see WebDrivenCommand.Type) sent through the
 * server connection, such as the download of the web columns descriptor: KEY, TYPE, the JSON in
 * JSON_PAYLOAD and JSON_DATA {"loginRequired"}; the reply carries JSON.
 */
public class WebDrivenRequest extends BaseRequest {
    /** Message type of web-driven JSON requests. */
    public static final String TYPE = "WJ";

    private WebDrivenRequest() {
        super(TYPE);
    }

    /**
     * @param key the web app's key, or null for a request that belongs to no open screen
     * @param json the request's JSON text
     * @param type the web-driven kind (WebDrivenCommand.Type.type())
     */
    public static WebDrivenRequest create(String key, String json, String type, boolean loginRequired) {
        WebDrivenRequest request = new WebDrivenRequest();
        request.initialize();
        if (key != null) {
            request.add(AccountFields.KEY.create(key));
        }
        request.add(AccountFields.TYPE.create(type));
        if (json != null) {
            request.add(AccountFields.JSON_PAYLOAD.create(json));
        }
        JSONObject params = new JSONObject();
        try {
            params.put("loginRequired", loginRequired);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request.add(AccountFields.JSON_DATA.create(params.toString()));
        return request;
    }

}
