package combo;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a combo request for the combo's data (prices and risk of the strategy) to its callback. */
public class ComboDataHandler extends BaseHandler {

    private final ComboDataCallback callback;

    public ComboDataHandler(ComboDataCallback callback) {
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
