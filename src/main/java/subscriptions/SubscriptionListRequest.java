/*
 * Builds a subscription list request, packing the subscribe type, sort value and list into one
 * JSON string field.
 */
package subscriptions;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=SL; its parameters ("subscribeType", "sort", "subscriptionList") travel as a JSON object in JSON_DATA. */
public class SubscriptionListRequest extends BaseRequest {

    public static final String TYPE = "SL";

    public SubscriptionListRequest() {
        super(TYPE);
    }

    public static SubscriptionListRequest create(String subscribeType, long sort, java.util.List subscriptionList) {
        SubscriptionListRequest r = new SubscriptionListRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("subscribeType", subscribeType);
            params.put("sort", sort);
            // The list becomes a JSON array of its elements, so ["a","b"] gives
            // "subscriptionList":["a","b"]; a null list is put as null, which removes the key.
            params.put("subscriptionList", subscriptionList == null ? null : new org.json.JSONArray(subscriptionList));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
