/*
 * Builds the symbol search request by initializing the base request and then adding the pattern,
 * wrapped in a JSON object, as its only added field.
 */
package search;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=SY; its parameters ("pattern") travel as a JSON object in JSON_DATA. */
public class SymbolSearchRequest extends BaseRequest {

    public static final String TYPE = "SY";

    public SymbolSearchRequest(String pattern) {
        super(TYPE);
        initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("pattern", pattern);
        } catch (JSONException e) {
            // A JSON failure becomes an unchecked exception, so callers of this constructor need
            // no try block.
            throw new IllegalArgumentException(e);
        }
        addField(AccountFields.JSON_DATA.of(params.toString()));
    }
}
