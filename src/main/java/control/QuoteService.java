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

    private volatile String m_userId;

    /**
     * The user the telemetry is about: the master account, under the disclaimer version it was
     * shown (FriendReferralActivity). Taken only while telemetry is on.
     */
    public void setUserId(String disclaimerVersion, String userId) {
        if (isTelemetryEnabled()) {
            m_userId = disclaimerVersion + ":" + userId;
            utils.LogUtils.logInfo("QuoteService.setUserId " + m_userId);
        }
    }

    public void setTelemetryEnabled(boolean enabled) {
        if (PersistentConfig.instance != null) {
            PersistentConfig.instance.setTelemetryEnabled(enabled);
        }
    }
}
