package cylerel.shared.activity.orders;

import org.json.JSONException;
import org.json.JSONObject;

import app.contract.CommandDataRequest;
import fields.AccountFields;

/**
 * Saves the user's mid-price preset of a contract and side: server command (35=CM)
 * "pricecap.save" {conid, side, values: {priceCap, offset, offsetType}}.
 */
public class PriceCapSavePresetRequest extends CommandDataRequest {
    public PriceCapSavePresetRequest(PriceCapValues values, int conid, char side) throws JSONException {
        initialize();
        JSONObject params = new JSONObject().put("conid", conid).put("side", String.valueOf(side)).put("values", toJson(values));
        addField(AccountFields.JSON_DATA.of(new JSONObject().put("code", "pricecap.save").put("params", params).toString()));
    }

    /** The values as the server takes them (also sent with a rules request under "FLDS"). */
    public static JSONObject toJson(PriceCapValues values) throws JSONException {
        return new JSONObject().put("priceCap", values.priceCap).put("offset", values.offset).put("offsetType", values.offsetType);
    }
}
