package control;

import java.util.LinkedHashMap;
import java.util.Map;

import utils.LogUtils;

/**
 * Times the steps of an app start up to the end of the login (homepage preload, SSO link, second
 * factor, columns, logo), from the first step to finishLogin, which logs them once.
 */
public final class StartupMetrics {
    private static final StartupMetrics INSTANCE = new StartupMetrics();

    private final Map<String, Long> m_marks = new LinkedHashMap<>();
    private long m_start;
    private boolean m_tracking = true;
    private boolean m_portfolioStartup;

    public static StartupMetrics instance() {
        return INSTANCE;
    }

    /** Still timing this start (false once the login finished or was aborted). */
    public synchronized boolean isTracking() {
        return m_tracking;
    }

    public synchronized void setPortfolioStartup(boolean portfolio) {
        m_portfolioStartup = portfolio;
    }

    private synchronized void mark(String step) {
        if (!m_tracking) {
            return;
        }
        long now = System.currentTimeMillis();
        if (m_start == 0) {
            m_start = now;
        }
        m_marks.put(step, now - m_start);
    }

    public void onHomepagePreloadStarted() {
        mark("homepagePreloadStarted");
    }

    public void onHomepagePreloaded() {
        mark("homepagePreloaded");
    }

    public void onSsoLinkRequested() {
        mark("ssoLinkRequested");
    }

    public void onSsoLinkReceived() {
        mark("ssoLinkReceived");
    }

    public void onSecondFactorStarted(String challengeName) {
        mark("secondFactor:" + challengeName);
    }

    public void onAuthResponseSent() {
        mark("authResponseSent");
    }

    public void onColumnsDownloadStarted() {
        mark("columnsDownloadStarted");
    }

    public void onColumnsDownloaded() {
        mark("columnsDownloaded");
    }

    public void onLogoLoadStarted() {
        mark("logoLoadStarted");
    }

    public void onLogoLoaded() {
        mark("logoLoaded");
    }

    public synchronized void onLoginCancelledByUser() {
        mark("cancelledByUser");
        m_tracking = false;
    }

    public synchronized void onLoginAborted() {
        mark("aborted");
        m_tracking = false;
    }

    /** The login finished: the steps are logged once and timing stops. */
    public synchronized void finishLogin() {
        if (!m_tracking) {
            return;
        }
        mark("loginFinished");
        m_tracking = false;
        LogUtils.logInfo("StartupMetrics: " + (m_portfolioStartup ? "portfolio " : "") + "start " + m_marks);
    }
}
