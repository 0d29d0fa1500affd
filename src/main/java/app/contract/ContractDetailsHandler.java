/*
 * Forwards the reply object or error text of a ContractDetailsRequest to the callback given at
 * construction. When that callback is null, both the result and the error are dropped without
 * notice.
 */
package app.contract;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a ContractDetailsRequest to its callback. */
public class ContractDetailsHandler extends BaseHandler {

    private final ContractDetailsCallback callback;

    public ContractDetailsHandler(ContractDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        if (callback != null) {
            callback.onResult(response);
        }
    }

    @Override
    public void onError(String error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
