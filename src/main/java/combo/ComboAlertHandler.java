package combo;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a combo request for the alert set on the combo to its callback. */
public class ComboAlertHandler extends BaseHandler {

    private final ComboAlertCallback callback;

    public ComboAlertHandler(ComboAlertCallback callback) {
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
