package performance;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;

import app.contract.SecType;
import util.StringUtils;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;
import restapi.RestApiWebAppSubscription;
import utils.LogUtils;

/**
 * The performance details web app of the order ticket (the contract's profit/loss profile). The
 * ticket tells it the order's size as it changes (sells negative); each new size is sent to the
 * web app as {"action":"quantity","quantity":n}.
 */
public class PerformanceDetailsSubscription extends RestApiWebAppSubscription {
    private Integer m_quantity;

    public PerformanceDetailsSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        super(key, initData);
    }

    /** The contract-details screen's performance details (its child subscription); the contract comes with setContractKey. */
    public PerformanceDetailsSubscription() {
        this(new BaseSubscription.SubscriptionKey("PerformanceDetails"), new WebAppUrlData());
    }

    /**
     * Whether the contract-details screen shows performance details for the instrument type (sec
     * type code): the profit/loss profile of options and option combos (a guess: nothing in the
     * tree names the types).
     */
    public static boolean isSupported(String instrumentType) {
        if (StringUtils.isEmpty(instrumentType)) {
            return false;
        }
        SecType type = SecType.fromCode(instrumentType);
        return SecType.isOptionLike(type) || type == SecType.BAG;
    }

    /** The contract (conidEx) shown; a new one loads again when subscribed. */
    public void setContractKey(String conidEx) {
        WebAppUrlData data = getInitDataOrDefault();
        if (StringUtils.areEqual(data.conidEx(), conidEx)) {
            return;
        }
        data.conidEx(conidEx);
        if (isSubscribed()) {
            unsubscribeIfSubscribed();
            subscribeIfNeeded();
        }
    }

    /** Subscribes when not subscribed; force subscribes again when already subscribed. */
    public void subscribe(boolean force) {
        if (force) {
            unsubscribeIfSubscribed();
        }
        subscribeIfNeeded();
    }

    /** The screen's activity goes away: unbinds from it and forgets it. */
    public void releaseActivity(Activity activity) {
        detachActivity(activity, false);
    }

    /** Done for good: unsubscribes and releases what it holds. */
    public void cleanup() {
        destroySubscription();
    }

    public void setQuantity(int quantity) {
        if (m_quantity != null && m_quantity == quantity) {
            return;
        }
        m_quantity = quantity;
        try {
            JSONObject json = new JSONObject();
            json.put("action", "quantity");
            json.put("quantity", quantity);
            sendToWebApp(json);
        } catch (JSONException e) {
            LogUtils.logError("PerformanceDetailsSubscription.setQuantity: " + e.getMessage());
        }
    }
}
