/*
 * Maps BaseHandler's three outcomes onto the two Callbacks methods. Errors and cancellation both
 * end in onFailure, cancellation with a localized text, and responses pass straight to onData.
 */
package app.contract;

import handlers.BaseHandler;

import localization.ContractStrings;

import messages.AccountMessage;

import org.json.JSONObject;

public class ResponseHandler extends BaseHandler {
    public final Callbacks callbacks;

    public ResponseHandler(final Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onError(final String message) {
        callbacks.onFailure(message);
    }

    @Override
    public void onCancel() {
        callbacks.onFailure(ContractStrings.get(ContractStrings.REQUEST_CANCELLED));
    }

    @Override
    public void onResponse(final JSONObject response, final AccountMessage msg) {
        callbacks.onData(response, msg);
    }

    public interface Callbacks {
        void onFailure(String message);

        void onData(JSONObject data, AccountMessage msg);
    }
}
