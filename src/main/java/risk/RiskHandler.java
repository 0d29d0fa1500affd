/*
 * Passes a risk reply's JSON, without its AccountMessage, and any error text straight to the
 * RiskCallback given at construction.
 */
package risk;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the risk figures to the callback. */
public class RiskHandler extends BaseHandler {

    private final RiskCallback callback;

    public RiskHandler(RiskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        callback.onResult(response);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}
