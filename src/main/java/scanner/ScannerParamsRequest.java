/*
 * Builds the scanner-parameters request, whose JSON_DATA carries a single boolean; create(true)
 * sends {"all":true}.
 */
package scanner;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=SP; its parameters ("all") travel as a JSON object in JSON_DATA. */
public class ScannerParamsRequest extends BaseRequest {

    public static final String TYPE = "SP";

    public ScannerParamsRequest() {
        super(TYPE);
    }

    public static ScannerParamsRequest create(boolean all) {
        ScannerParamsRequest r = new ScannerParamsRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("all", all);
        } catch (JSONException e) {
            // put throws only for a null name, which a constant never is, and the checked
            // exception is rethrown unchecked so create needs no throws clause.
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
