package cylerel.shared.activity.orders;

import org.json.JSONException;
import org.json.JSONObject;

import app.contract.CommandDataRequest;
import fields.AccountFields;

/** Asks the user's mid-price preset of a contract and side: server command (35=CM) "pricecap.get" {conid, side}. */
public class PriceCapGetPresetRequest extends CommandDataRequest {
    public PriceCapGetPresetRequest(int conid, char side) throws JSONException {
        initialize();
        JSONObject params = new JSONObject().put("conid", conid).put("side", String.valueOf(side));
        addField(AccountFields.JSON_DATA.of(new JSONObject().put("code", "pricecap.get").put("params", params).toString()));
    }
}
