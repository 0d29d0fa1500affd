/*
 * Exposes switchable features whose availability and enabled state are read from FeaturesHelper's
 * current feature config on every call. Each state is false while no config has been loaded or
 * when its key is missing.
 */
package utils;

/** Features read from the server's feature config (FeaturesHelper). */
public final class Features {

    /** Quiet mode: hold back pop-up notices (e.g. pending FYIs). */
    public static final Feature QUIET_MODE = new ConfigFeature("quiet_mode_available", "quiet_mode");

    private Features() {
    }

    /**
     * Each feature names two separate boolean keys of the config, so offering a feature and
     * turning it on are switched independently.
     */
    private static final class ConfigFeature implements Feature {
        private final String m_availableKey;
        private final String m_enabledKey;

        ConfigFeature(String availableKey, String enabledKey) {
            m_availableKey = availableKey;
            m_enabledKey = enabledKey;
        }

        @Override
        public boolean isAvailable() {
            // The config is fetched anew on each call, so a FeaturesHelper.refresh() takes effect
            // without rebuilding the feature.
            org.json.JSONObject cfg = FeaturesHelper.getInstance().config();
            return cfg != null && cfg.optBoolean(m_availableKey, false);
        }

        @Override
        public boolean isEnabled() {
            org.json.JSONObject cfg = FeaturesHelper.getInstance().config();
            return cfg != null && cfg.optBoolean(m_enabledKey, false);
        }
    }
}
