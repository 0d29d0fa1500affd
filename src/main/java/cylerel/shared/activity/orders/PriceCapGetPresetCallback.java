/*
 * Turns the server's reply to a price cap preset request into a PriceCapPreset for the caller's
 * ResultCallback. A reply body goes through PriceCapPreset.fromJson, while a server error or a
 * body fromJson rejects reaches onFailure.
 */
package cylerel.shared.activity.orders;

import org.json.JSONException;
import org.json.JSONObject;

import app.contract.CommandDataCallback;
import app.contract.CommandDataHandler;
import cylerel.activity.selectcontract.ResultCallback;

/** Reply handler of PriceCapGetPresetRequest: the callback gets the PriceCapPreset, or the failure. */
public class PriceCapGetPresetCallback extends CommandDataHandler {
    public PriceCapGetPresetCallback(ResultCallback callback) {
        super(new CommandDataCallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    callback.onResult(PriceCapPreset.fromJson(result));
                } catch (JSONException e) {
                    // A JSONException from fromJson, such as a priceCaps or offsetTypes entry that
                    // is not a JSON object, becomes a failure carrying its message.
                    callback.onFailure("bad price cap preset: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onFailure(error);
            }
        });
    }
}
