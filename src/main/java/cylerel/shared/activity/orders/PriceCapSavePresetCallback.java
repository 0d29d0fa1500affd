/*
 * Handles the reply to a price cap save request by logging it only. Success logs the result body
 * and an error logs the server's message; nothing is passed back to whoever sent the request.
 */
package cylerel.shared.activity.orders;

import org.json.JSONObject;

import app.contract.CommandDataCallback;
import app.contract.CommandDataHandler;
import utils.LogUtils;

/** Reply handler of PriceCapSavePresetRequest: the outcome is logged (the sheet already shows the values). */
public class PriceCapSavePresetCallback extends CommandDataHandler {
    public PriceCapSavePresetCallback() {
        super(new CommandDataCallback() {
            @Override
            public void onResult(JSONObject result) {
                LogUtils.logInfo("price cap preset saved: " + result);
            }

            @Override
            public void onError(String error) {
                LogUtils.logError("price cap preset not saved: " + error);
            }
        });
    }
}
