package probability;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import orders.OrderKey;
import subscriptions.SubscriptionListCallback;

/**
 * Gets the price probabilities asked for a contract's prices (Control.requestSubscriptionList with
 * the symbol, the expiry and the prices): the reply's "probabilities" array holds one entry per
 * price asked, in the order asked ({"probability": text, "expires": millis}), each handed on as an
 * OrderKey (probability text, expiry); an entry that is null or missing stays null.
 */
public abstract class ProbabilityCallback implements SubscriptionListCallback {

    public abstract void onFailure(String reason);

    public abstract void onProbabilities(List bunch);

    @Override
    public void onResult(JSONObject result) {
        JSONArray array = result != null ? result.optJSONArray("probabilities") : null;
        if (array == null) {
            onFailure("no probabilities in the reply");
            return;
        }
        List<OrderKey> bunch = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            bunch.add(entry == null ? null : new OrderKey(entry.optString("probability"), entry.optLong("expires")));
        }
        onProbabilities(bunch);
    }

    @Override
    public void onError(String error) {
        onFailure(error);
    }
}
