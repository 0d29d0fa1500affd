package features;

import android.app.Activity;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cylerel.activity.selectcontract.ResultCallback;
import fields.AccountFields;
import messages.AccountMessageBody;
import utils.FeatureFlag;
import w1.CqeResult;

/**
 * The features the server switched on for this session (by key, with a value), and the questions
 * the app can ask the server about a feature (e.g. "explain_liquidation_trades"). The features are
 * loaded from the server's feature list (load); the questions go through the Transport the
 * connection installs.
 */
public class FeatureFlags {

    /** Sends a feature question to the server and hands back its JSON answer. */
    public interface Transport {
        void send(String featureKey, Map<String, String> params, String cqeKey, ResultCallback<JSONObject> reply);
    }

    /** The pending tasks of the account portal the user can be sent to. */
    public static class PendingPortalTasks {
        public final String target;

        public PendingPortalTasks(String target) {
            this.target = target;
        }

        public boolean isAvailable() {
            return target != null && !target.isEmpty();
        }

        /** The SSO target of the portal page. */
        public String target() {
            return target;
        }
    }

    public static final String EMBEDDED_IN = "android";
    public static final String PENDING_PORTAL_TASKS_KEY = "pending_portal_tasks";
    public static final String ORDER_EDIT_BLOCKED_KEY = "order_edit_blocked";
    public static final String SOFT_TOKEN_KEY = "soft_token";
    /** The question whose answer is the signed-in user's feature config (AppSettings.setJsonConfig, FeaturesHelper). */
    public static final String CONFIG_KEY = "feature_config";
    public static final int AUTH_VERSION = 1;
    public static final int SECURE_AUTH_VERSION = 2;

    public static final FeatureFlags s_instance = new FeatureFlags();

    /** The feature that blocks order editing: supported when the server sent it. */
    public static final FeatureFlag CURRENT = new FeatureFlag() {
        @Override
        public boolean isSupported() {
            return s_instance.getFeature(ORDER_EDIT_BLOCKED_KEY) != null;
        }

        @Override
        public boolean isEnabled() {
            FeatureItem item = s_instance.getFeature(ORDER_EDIT_BLOCKED_KEY);
            return item != null && item.isEnabled();
        }
    };

    public final Map<String, FeatureItem> m_features = new LinkedHashMap<>();
    public volatile Transport m_transport;
    public volatile long m_pendingTasksShownTime;

    public static FeatureFlags getInstance() {
        return s_instance;
    }

    public static FeatureFlags instance() {
        return s_instance;
    }

    public void setTransport(Transport transport) {
        m_transport = transport;
    }

    // ---- the features

    /** Takes the server's feature list: [{"key":..., "value":..., "enabled":...}, ...]. */
    public void load(JSONArray features) {
        synchronized (m_features) {
            m_features.clear();
            if (features == null) {
                return;
            }
            for (int i = 0; i < features.length(); i++) {
                JSONObject o = features.optJSONObject(i);
                if (o != null && o.has("key")) {
                    String key = o.optString("key");
                    m_features.put(key, new FeatureItem(key, o.optString("value", null), o.optBoolean("enabled", true)));
                }
            }
        }
    }

    public void setFeature(FeatureItem item) {
        synchronized (m_features) {
            m_features.put(item.getKey(), item);
        }
    }

    public FeatureItem getFeature(String key) {
        synchronized (m_features) {
            return m_features.get(key);
        }
    }

    public boolean isEnabled(String key) {
        FeatureItem item = getFeature(key);
        return item != null && item.isEnabled();
    }

    public List<FeatureItem> features() {
        synchronized (m_features) {
            return Collections.unmodifiableList(new ArrayList<>(m_features.values()));
        }
    }

    /** The session ended: its features are gone. */
    public void reset() {
        synchronized (m_features) {
            m_features.clear();
        }
        m_pendingTasksShownTime = 0;
    }

    public static void onLoginFinished(Activity activity) {
        Log.i("aTws", "FeatureFlags after login: " + s_instance.features());
    }

    public static String getEmbeddedIn() {
        return EMBEDDED_IN;
    }

    public static boolean isSoftTokenEnabled() {
        return s_instance.isEnabled(SOFT_TOKEN_KEY);
    }

    /** The version of the authentication protocol to ask for. */
    public static int getAuthVersion(boolean secureLogin) {
        return secureLogin ? SECURE_AUTH_VERSION : AUTH_VERSION;
    }

    public PendingPortalTasks pendingPortalTasks() {
        FeatureItem item = getFeature(PENDING_PORTAL_TASKS_KEY);
        return new PendingPortalTasks(item != null && item.isEnabled() ? item.getValue() : null);
    }

    public void onPendingTasksShown() {
        m_pendingTasksShownTime = System.currentTimeMillis();
    }

    /** The JSON payloads an account message carries (its JSON_PAYLOAD values, as text: OrderSubmitMessage copies them). */
    public static List<String> jsonPayloadsOf(AccountMessageBody body) {
        List<String> values = body != null ? body.getValues(AccountFields.JSON_PAYLOAD.getTag()) : null;
        return values != null ? values : new ArrayList<>();
    }

    // ---- questions to the server

    /** Asks the server about the feature; the callback gets a CqeResult (done) or the error (fail). */
    public void request(Activity activity, String featureKey, Map params, String extra, String cqeKey, ResultCallback callback) {
        send(featureKey, params, extra, cqeKey, callback, true);
    }

    /** Asks the server for the disclaimer of the feature; the callback gets the server's answer. */
    public void requestDisclaimer(Activity activity, String featureKey, Map params, String extra, String cqeKey, ResultCallback callback) {
        send(featureKey, params, extra, cqeKey, callback, false);
    }

    @SuppressWarnings("unchecked")
    public void send(String featureKey, Map params, String extra, String cqeKey, ResultCallback callback, boolean asCqeResult) {
        Transport transport = m_transport;
        if (transport == null) {
            callback.onFailure("No connection for feature request " + featureKey);
            return;
        }
        Map<String, String> p = new LinkedHashMap<>();
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                p.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        if (extra != null) {
            p.put("extra", extra);
        }
        transport.send(featureKey, p, cqeKey, new ResultCallback<JSONObject>() {
            @Override
            public void done(JSONObject reply) {
                callback.onResult(asCqeResult ? new CqeResult(reply) : reply);
            }

            @Override
            public void fail(String error) {
                callback.onFailure(error);
            }
        });
    }
}
