package combo;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a combo request for the combo contract (its conid, description and legs) to its callback. */
public class ComboHandler extends BaseHandler {

    private final ComboCallback callback;

    public ComboHandler(ComboCallback callback) {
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
