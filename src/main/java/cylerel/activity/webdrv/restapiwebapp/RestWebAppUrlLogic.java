package cylerel.activity.webdrv.restapiwebapp;

import android.app.Activity;

import java.util.Locale;
import java.util.Map;

import control.Control;

import cylerel.activity.webdrv.WebAppHost;
import cylerel.shared.web.WebAppUrlData;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.AppUtils;

import webdrv.WebAppLoadData;

/**
 * Builds the url a rest web app loads and starts the load: from the init data (landing page url
 * and relative path), with the SSO token and parameters when the web app signs in through SSO
 * (asked of RestWebAppSsoParamsMgr), and the extra parameters subclasses add. Errors go to the
 * params (the subscription), which shows them.
 */
public class RestWebAppUrlLogic implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    /** What the url logic needs from its subscription. */
    public interface UrlLogicParams {
        Activity activity();

        /** The url could not be had (code: 300 no link, 401 SSO failed, 400 bad url); true when shown. */
        boolean onSsoRequestFailed(int code, String message);

        /** Loads the composed url into the web view; false when it could not. */
        boolean loadWebApp(WebAppLoadData data);
    }

    /** The url cannot be composed from the data there is. */
    public static class URLComposeException extends Exception {
        public URLComposeException(String message) {
            super(message);
        }
    }

    /** How parameters go into a url that already has a query: added, or replacing same names. */
    public enum UrlParamInjectMethod {
        APPEND,
        REPLACE
    }

    public final UrlLogicParams params;
    public WebAppUrlData initData;
    private volatile boolean m_stopped;
    private volatile String m_url;

    public RestWebAppUrlLogic(UrlLogicParams params) {
        this(null, params);
    }

    public RestWebAppUrlLogic(WebAppUrlData initData, UrlLogicParams params) {
        this.initData = initData;
        this.params = params;
    }

    public void prepare() {
        m_stopped = false;
    }

    /** Asks for the SSO parameters when needed, then loads. */
    public void start() {
        if (m_stopped) {
            return;
        }
        if (initData == null) {
            onError(300, "no web app data");
            return;
        }
        if (initData.skipsSso() || !sendsSsoParams()) {
            load(null);
        } else {
            RestWebAppSsoParamsMgr.requestParams(params.activity(), ssoType(), this);
        }
    }

    public void stop() {
        m_stopped = true;
        RestWebAppSsoParamsMgr.removeListener(ssoType(), this);
    }

    @Override
    public void onParamsReceived(RestWebAppSsoParamsMgr.Params ssoParams) {
        if (!m_stopped) {
            load(ssoParams);
        }
    }

    @Override
    public void onError(String error, ErrorCode code) {
        if (!m_stopped) {
            onError(401, error);
        }
    }

    /** This logic opens the CES and rating web app (the rating wizard's page). */
    public boolean isCesAndRating() {
        return false;
    }

    /** Reports the failure to the subscription. */
    public void onError(int errorCode, String message) {
        params.onSsoRequestFailed(errorCode, message);
    }

    private void load(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        try {
            m_url = composeUrl(ssoParams).toString();
        } catch (URLComposeException e) {
            onError(400, e.getMessage());
            return;
        }
        params.loadWebApp(loadData(false));
    }

    /** What is loaded: the composed url. */
    public WebAppLoadData loadData(boolean restLogPrefType) {
        return new WebAppLoadData(m_url);
    }

    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        return composeURL(ssoParams);
    }

    /** The landing page with the SSO parameters ({@link #appendParams}), then the extra ones. */
    public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        StringBuilder sb = appendParams(ssoParams);
        if (usesExtendedParams()) {
            putParam(sb, "conid", conid());
            putParam(sb, "conidEx", initData.conidEx());
            putParam(sb, "lang", Locale.getDefault().getLanguage());
            putParam(sb, "demo", isDemo() ? "1" : null);
        }
        if (timeZoneParam() != null) {
            putParam(sb, timeZoneParam(), java.util.TimeZone.getDefault().getID());
        }
        return sb;
    }

    /**
     * The landing page plus the relative path, with the SSO token and parameters when there are
     * any; subclasses add their own parameters after these.
     */
    public StringBuilder appendParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        String base = initData != null ? initData.url() : null;
        if (base == null || base.isEmpty()) {
            throw new URLComposeException("no url for the web app");
        }
        StringBuilder sb = new StringBuilder(base);
        String relative = initData.relativeUrl();
        if (relative != null && !relative.isEmpty()) {
            if (sb.charAt(sb.length() - 1) != '/' && relative.charAt(0) != '/') {
                sb.append('/');
            }
            sb.append(relative);
        }
        if (ssoParams != null && ssoParams.isValid()) {
            putParam(sb, "sso", ssoParams.getToken());
            for (Map.Entry<String, String> e : ssoParams.getParams().entrySet()) {
                putParam(sb, e.getKey(), e.getValue());
            }
        }
        return sb;
    }

    private void putParam(StringBuilder sb, String key, Object value) {
        if (value == null) {
            return;
        }
        if (urlParamInjectMethod() == UrlParamInjectMethod.REPLACE) {
            removeParam(sb, key);
        }
        AppUtils.addUrlParam(sb, key, String.valueOf(value));
    }

    private static void removeParam(StringBuilder sb, String key) {
        int q = sb.indexOf("?");
        if (q < 0) {
            return;
        }
        String query = sb.substring(q + 1);
        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            if (!pair.equals(key) && !pair.startsWith(key + "=") && !pair.isEmpty()) {
                kept.append(kept.length() == 0 ? "" : "&").append(pair);
            }
        }
        sb.setLength(q);
        if (kept.length() > 0) {
            sb.append('?').append(kept);
        }
    }

    /** A url the web app asks the app to open (an action link); true when this logic handled it. */
    public boolean handleUrl(String url, WebAppHost host) {
        return false;
    }

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType() {
        return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    public boolean sendsSsoParams() {
        return true;
    }

    public UrlParamInjectMethod urlParamInjectMethod() {
        return UrlParamInjectMethod.APPEND;
    }

    public Integer conid() {
        return initData != null ? initData.conid() : null;
    }

    public boolean usesExtendedParams() {
        return false;
    }

    /** The url to load when the account changes to this one; null: the web app's url stays. */
    public String getAccountUrl(account.Account account) {
        return null;
    }

    /** The path the account adds to the url; null for none. */
    public String getAccountPath(account.Account account) {
        return null;
    }

    public boolean isTradingEnabled() {
        return !isReadOnly();
    }

    public boolean isReadOnly() {
        return false;
    }

    /** Whether the web view may use its cache and run the page's scripts. */
    public boolean isCacheEnabled() {
        return true;
    }

    public boolean isScriptEnabled() {
        return true;
    }

    public boolean allowsRefresh() {
        return true;
    }

    public boolean isSingleAccountOnly() {
        return false;
    }

    /** Screen settings of the web app (overridden per web app). */
    public boolean reloadOnResume() {
        return true;
    }

    public boolean supportsBackNavigation() {
        return true;
    }

    public boolean showNavigationBar() {
        return true;
    }

    public boolean showInBottomSheet() {
        return false;
    }

    public boolean showProgress() {
        return true;
    }

    public boolean allowExternalLinks() {
        return true;
    }

    public boolean keepAliveInBackground() {
        return true;
    }

    public boolean closeOnFinish() {
        return false;
    }

    /** Whether the web app stays loaded when its screen goes away. */
    public boolean isPersistent() {
        return false;
    }

    /** Whether the url opens outside the app (WebAppOptions.setExternal). */
    public boolean isExternal() {
        return initData instanceof cylerel.shared.web.WebAppOptions && ((cylerel.shared.web.WebAppOptions) initData).isExternal();
    }

    public boolean isEmbedded() {
        return initData != null && initData.isEmbedded();
    }

    /** The name of the time zone parameter the web app reads, or null for none. */
    public String timeZoneParam() {
        return null;
    }

    public boolean useChartSettings() {
        return true;
    }

    public boolean handlesAccountChanges() {
        return true;
    }

    public boolean passNotifications() {
        return true;
    }

    public boolean passExtraParams() {
        return true;
    }

    /** The web app may navigate back inside itself. */
    public boolean isBackEnabled() {
        return true;
    }

    /** The account the web app shows: the selected one. */
    public account.Account getAccount() {
        return Control.getInstance().getSelectedAccount();
    }

    public boolean supportsAccountFallback() {
        return false;
    }

    public boolean isDemo() {
        return checkDemoMode();
    }

    public static boolean checkDemoMode() {
        return Control.isDemoMode();
    }
}
