package contract;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a PnlComputationRequest to its callback; a reply with "error" (or an error reply) is a failure. */
public class PnlComputationResponseHandler extends BaseHandler {
    private final PnlComputationCallback m_callback;

    public PnlComputationResponseHandler(PnlComputationCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        String error = response.optString("error", null);
        if (error != null) {
            m_callback.onFailure(error);
        } else {
            m_callback.onResponse(new PnlComputationResponse(response));
        }
    }

    @Override
    public void onError(String error) {
        m_callback.onFailure(error);
    }
}
