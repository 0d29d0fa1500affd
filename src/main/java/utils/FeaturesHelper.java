package utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cylerel.shared.persistent.AppSettings;
import cylerel.shared.util.BaseUIUtil;
import localization.ContractStrings;

/**
 * The server's feature switches for the signed-in user, read from the feature config the user
 * settings keep (AppSettings.getJsonConfig). refresh() re-reads it; callers waiting with
 * whenReady/runWhenReady run once a config has been read.
 */
public class FeaturesHelper {

    /** Called once the features are known. */
    public interface FeatureCallback {
        void onReady();
    }

    /** The event-contracts trading product. */
    public static final class EventTrader {
        private EventTrader() {
        }

        /** Its name from the feature config, else the event-contracts label; full adds the venue. */
        public static String productName(boolean full) {
            JSONObject cfg = getInstance().config();
            String name = cfg != null ? cfg.optString("event_trader_name", "") : "";
            if (name.isEmpty()) {
                name = ContractStrings.get(ContractStrings.EVENT_CONTRACTS);
            }
            String venue = cfg != null ? cfg.optString("event_trader_venue", "") : "";
            return full && !venue.isEmpty() ? name + " (" + venue + ")" : name;
        }
    }

    private static final FeaturesHelper INSTANCE = new FeaturesHelper();

    private JSONObject m_config;
    private boolean m_ready;
    private final List<Runnable> m_waiters = new ArrayList<>();

    public static FeaturesHelper getInstance() {
        return INSTANCE;
    }

    public static FeaturesHelper instance() {
        return INSTANCE;
    }

    /** Re-reads the feature config of the current user and runs the waiting callbacks. */
    public static void refresh() {
        INSTANCE.load(AppSettings.INSTANCE.getJsonConfig());
    }

    /** Takes a new feature config (null: none yet). */
    public void load(JSONObject config) {
        List<Runnable> toRun;
        synchronized (this) {
            m_config = config;
            m_ready = config != null;
            if (!m_ready) {
                return;
            }
            toRun = new ArrayList<>(m_waiters);
            m_waiters.clear();
        }
        for (Runnable r : toRun) {
            BaseUIUtil.runOnUiThread(r);
        }
    }

    synchronized JSONObject config() {
        return m_config;
    }

    public synchronized boolean isReady() {
        return m_ready;
    }

    public void runWhenReady(Runnable r) {
        synchronized (this) {
            if (!m_ready) {
                m_waiters.add(r);
                return;
            }
        }
        BaseUIUtil.runOnUiThread(r);
    }

    public void whenReady(FeatureCallback callback) {
        runWhenReady(callback::onReady);
    }

    private boolean flag(String name, boolean defaultValue) {
        JSONObject cfg = config();
        return cfg != null ? cfg.optBoolean(name, defaultValue) : defaultValue;
    }

    public boolean useDecoupledData() {
        return flag("decoupled_data", false);
    }

    public boolean isUnlimitedTradesEnabled() {
        return flag("unlimited_trades", false);
    }

    public boolean isDemoFeatureEnabled() {
        return flag("demo_feature", false);
    }

    public boolean isAllocationAllowed() {
        return flag("allocation", true);
    }

    public boolean isFallbackAllowed() {
        return flag("allocation_fallback", false);
    }

    /** Where event contracts are listed (1 and 2 put them first), null when not set. */
    public Integer getEventContractsPosition() {
        JSONObject cfg = config();
        return cfg != null && cfg.has("event_contracts_position") ? cfg.optInt("event_contracts_position") : null;
    }

    /** The A/B feature names, comma separated, as web pages take them. */
    public String getAbFeatures() {
        JSONObject cfg = config();
        return cfg != null ? cfg.optString("abfeatures", "") : "";
    }

    /** The link the feature config gives for the key, null when none. */
    public String link(String key) {
        JSONObject cfg = config();
        JSONObject links = cfg != null ? cfg.optJSONObject("links") : null;
        return links != null && links.has(key) ? links.optString(key) : null;
    }
}
