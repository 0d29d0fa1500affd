package cylerel.activity.futuredelivery;

import org.json.JSONException;
import org.json.JSONObject;

import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The delivery intent web app: when its page is loaded it gets the contract it was opened for
 * (none: the account's futures positions) as its "init" message.
 */
public class DeliveryIntentSubscription extends WebDrivenSubscription {
    private final String m_conidExchange;

    public DeliveryIntentSubscription(BaseSubscription.SubscriptionKey key, String conidExchange) {
        super(key);
        m_conidExchange = conidExchange;
    }

    @Override
    public void onPageLoaded(String appName, Integer version) {
        super.onPageLoaded(appName, version);
        JSONObject init = createMessage("init");
        try {
            init.putOpt("conidex", m_conidExchange);
        } catch (JSONException e) {
            logger().err(".onPageLoaded: " + e.getMessage());
        }
        sendToWebApp(init);
    }
}
