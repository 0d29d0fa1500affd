/*
 * Hands each reply's JSON, unparsed and unchecked, to a new TradeDetails for the callback. Each
 * error text goes unchanged to the callback's fail method.
 */
package depth;

import org.json.JSONObject;

import dc.TradeDetails;
import handlers.BaseHandler;
import messages.AccountMessage;

/** Turns a trade-details reply into TradeDetails for its callback. */
public class DepthHandler extends BaseHandler {

    private final DepthCallback callback;

    public DepthHandler(DepthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        callback.onTradeDetails(new TradeDetails(response));
    }

    @Override
    public void onError(String error) {
        callback.fail(error);
    }
}
