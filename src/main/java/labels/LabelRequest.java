/*
 * Builds a label request of type LB. The label goes into a JSON object under "label", and that
 * object's text is sent in the JSON_DATA field.
 */
package labels;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=LB; its parameters ("label") travel as a JSON object in JSON_DATA. */
public class LabelRequest extends BaseRequest {

    public static final String TYPE = "LB";

    public LabelRequest() {
        super(TYPE);
    }

    public static LabelRequest create(String label) {
        LabelRequest r = new LabelRequest();
        // initialize runs before any field is added, the same order LinkRequests.forType keeps.
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("label", label);
        } catch (JSONException e) {
            // The key is a fixed literal, so the checked exception is rethrown unchecked rather
            // than declared by create.
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
