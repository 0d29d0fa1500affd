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

    /**
     * The user switched the post-order status screen on or off (the ticket's page settings): the
     * change is tracked with the screen it was made on; PersistentConfig keeps the switch itself.
     */
    public void setPostOrderScreen(android.app.Activity activity, boolean show) {
        track("post_order_screen", activity != null ? activity.getClass().getSimpleName() : null, show ? "on" : "off");
    }

    /** A compliance annotation was closed without opening "learn more". */
    public void onAnnotationClosed(String screen, String structuredProperty) {
        track("annotation_closed", screen, structuredProperty);
    }

    public void onLearnMoreClicked(String screen, String structuredProperty) {
        track("annotation_learn_more", screen, structuredProperty);
    }

    public void onLearnMoreLinkOpened(String url) {
        track("annotation_link_opened", url);
    }

    /** A compliance code's annotation was opened (ComplianceButtons). */
    public void trackAnnotation(String compCodeId, String annotationId) {
        track("annotation_opened", compCodeId, annotationId);
    }

    /** A tool (combo builder, option chain) was used for the contract. */
    public void trackToolUsage(String tool, String conidEx) {
        track("tool_usage", tool, conidEx);
    }

    /** A screen was opened for the contract. */
    public void trackScreenOpen(String screen, String conidEx) {
        track("screen_open", screen, conidEx);
    }

    /** Usage events go to the telemetry log while telemetry is on. */
    public void track(String event, String... details) {
        if (isTelemetryEnabled()) {
            utils.LogUtils.logWithFlag("telemetry " + event + " " + java.util.Arrays.toString(details), true);
        }
    }
}
