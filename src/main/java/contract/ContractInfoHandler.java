package contract;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a ContractInfoRequest to its callback. */
public class ContractInfoHandler extends BaseHandler {

    /** Gets the reply's JSON object, or the error text. */
    public interface Callback {
        void onResult(JSONObject result);

        void onError(String error);
    }

    private final Callback callback;

    public ContractInfoHandler(Callback callback) {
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
