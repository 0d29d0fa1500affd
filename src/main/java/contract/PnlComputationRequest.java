package contract;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Request 35=PNC: how a P&L field of a contract's position is computed. Its parameters ("conidEx", "fieldId": the
 * P&L field's id, "account": the account of the position, none for all) travel as a JSON object in JSON_DATA.
 */
public class PnlComputationRequest extends BaseRequest {

    public static final String TYPE = "PNC";

    public PnlComputationRequest() {
        super(TYPE);
    }

    public static PnlComputationRequest create(String conidEx, String fieldId, String account) {
        PnlComputationRequest r = new PnlComputationRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("conidEx", conidEx);
            params.put("fieldId", fieldId);
            if (account != null) {
                params.put("account", account);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
