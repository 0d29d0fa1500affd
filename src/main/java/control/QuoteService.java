package control;

import cylerel.shared.persistent.PersistentConfig;

/**
 * The session's usage telemetry service (Control.getQuoteService()): whether usage telemetry is
 * sent, kept in the app's settings so it holds across restarts.
 */
public class QuoteService {

    public boolean isTelemetryEnabled() {
        return PersistentConfig.instance != null && PersistentConfig.instance.isTelemetryEnabled();
    }

    public void setTelemetryEnabled(boolean enabled) {
        if (PersistentConfig.instance != null) {
            PersistentConfig.instance.setTelemetryEnabled(enabled);
        }
    }
}
