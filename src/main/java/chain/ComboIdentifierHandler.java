/*
 * Builds a ComboIdentifier from the combo identifier reply and hands it, or a failure message, to
 * the callback given at construction. Transport errors go to the same fail method.
 */
package chain;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a combo identifier request (35=CBI) to its callback. */
public class ComboIdentifierHandler extends BaseHandler {

    private final ComboIdentifierCallback callback;

    public ComboIdentifierHandler(ComboIdentifierCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        ComboIdentifier identifier = ComboIdentifier.fromJson(response);
        // A reply without a conidex fails, because quotes and orders are keyed by it. A missing
        // description alone does not fail.
        if (identifier.conidEx() == null) {
            callback.fail("No combo identifier in the reply");
        } else {
            callback.onComboIdentifier(identifier);
        }
    }

    @Override
    public void onError(String error) {
        callback.fail(error);
    }
}
