/*
 * Builds an LK request for a single link type. For example, forType("RESEARCH") sends JSON_DATA
 * {"types":["RESEARCH"]}, and initialize runs before that field is added.
 */
package links;

import org.json.JSONArray;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Link requests (35=LK): JSON_DATA {"types":[..]}; the reply maps each link type to its links (LinkResponseHandler). */
public final class LinkRequests {
    public static final String TYPE = "LK";

    private LinkRequests() {
    }

    public static BaseRequest forType(String type) {
        BaseRequest request = new BaseRequest(TYPE);
        request.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("types", new JSONArray().put(type));
        } catch (org.json.JSONException e) {
            // Only a fixed key is put, so the checked exception is rethrown unchecked instead of
            // being declared by forType.
            throw new IllegalArgumentException(e);
        }
        request.addField(AccountFields.JSON_DATA.of(params.toString()));
        return request;
    }
}
