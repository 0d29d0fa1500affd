package combo;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a combo request for a link to the combo's page to its callback. */
public class ComboLinkHandler extends BaseHandler {

    private final ComboLinkCallback callback;

    public ComboLinkHandler(ComboLinkCallback callback) {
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
