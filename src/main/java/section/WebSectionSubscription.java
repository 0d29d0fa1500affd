package section;

import org.json.JSONException;
import org.json.JSONObject;

import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The subscription of one web-driven contract details section (key "WebSection_<section id>").
 * It subscribes only when canSubscribe() allows; parameters the section page hears about
 * (onParamChanged) go to its web app as {"action": "param", "data": {name: value}}.
 */
public abstract class WebSectionSubscription extends WebDrivenSubscription {

    public final String sectionId;

    public WebSectionSubscription(String sectionId) {
        super(new BaseSubscription.SubscriptionKey("WebSection_" + sectionId));
        this.sectionId = sectionId;
    }

    /** The section's tag in logs and keys. */
    public String utag() {
        return "WebSection";
    }

    /** The name of the parameter that is the section's own key (not passed on to the page). */
    public String sectionKey() {
        return sectionId;
    }

    public boolean canSubscribe() {
        return !isDestroyed();
    }

    /** Subscribes when allowed; force subscribes again when already subscribed. */
    public void subscribe(boolean force) {
        if (!canSubscribe()) {
            return;
        }
        if (force && isSubscribed()) {
            resubscribe();
        } else if (!isSubscribed()) {
            subscribe();
        }
    }

    public void onParamChanged(String name, String value) {
        try {
            JSONObject msg = createMessage("param");
            msg.put("data", new JSONObject().put(name, value));
            directSendJsonToWebApp(msg);
        } catch (JSONException e) {
            logger().err(".onParamChanged " + name + ": " + e.getMessage());
        }
    }
}
