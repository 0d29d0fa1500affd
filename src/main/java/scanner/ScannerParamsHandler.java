/*
 * Passes a scanner-parameters reply or error straight to the callback without parsing it. A null
 * callback makes both calls do nothing.
 */
package scanner;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a ScannerParamsRequest to its callback. */
public class ScannerParamsHandler extends BaseHandler {

    private final ScannerParamsCallback callback;

    public ScannerParamsHandler(ScannerParamsCallback callback) {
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
