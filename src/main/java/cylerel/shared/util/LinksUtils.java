/*
 * Builds and opens web links. Each URL is either a server-provided value from MiscUrlStorage or a
 * feature flag, or a hard-coded fallback when that value is empty. Query parameters chosen by
 * signup type are appended, and the result is opened through BaseClient's SSO login check.
 * requestRestApiLinks asks LinksManager for a fixed set of link keys and writes the first URL of
 * each returned key into PersistentConfig. LoggingUrlCallback adapts a URL callback onto
 * ResultCallback.
 */
package cylerel.shared.util;

import control.Control;
import control.ControlFlags;
import control.LinksManager;

import features.FeatureFlags;
import features.FeatureItem;

import cylerel.shared.app.AppBuildInfo;
import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.MiscUrlStorage;
import cylerel.shared.persistent.PersistentConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import links.LinkItem;
import links.LinksCallback;

import util.StringUtils;

import utils.AppUtils;
import utils.ClientIdentity;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

import webdrv.RestWebAppType;

public abstract class LinksUtils {

    /**
     * NonIndividual has no case in addSignupParams, so it adds no parameters.
     */
    public static enum TwsSignupType {
        Individual,
        NonIndividual,
        ContinueApplication,
        Unknown,
        Universal;
    }

    public static void openUrl(String urlFromApi, String urlFallback) {
        openUrlInApp(urlFromApi, urlFallback, null,null);
    }

    /**
     * The URL is resolved and its parameters are appended before the SSO check; openUrl passes
     * null for both the redirect and the params.
     */
    public static void openUrlInApp(String urlFromApi, String urlFallback, String urlToRedirectAfterLogin, Map params) {
        final String urlToOpen = buildUrlWithParams(urlFromApi, urlFallback , params);
        LogUtils.logWithFlag(String.format("Opening %s", urlToOpen), true);
        BaseClient.getInstance().checkLoginWithSso(urlToOpen, true, urlToRedirectAfterLogin);
    }

    public static String buildUrlWithParams(String urlFromApi, String urlFallback, Map params) {
        StringBuilder queryBuilder = new StringBuilder(getUrlOrFallback(urlFromApi, urlFallback));
        AppUtils.appendQueryParams(queryBuilder, params);
        return queryBuilder.toString();
    }

    /**
     * Only the API value is checked; the fallback is returned unchecked, even when it is empty
     * too.
     */
    public static String getUrlOrFallback(String urlFromApi, String urlFallback) {
        if (StringUtils.isEmpty(urlFromApi)) {
            LogUtils.logError("Misc url is missing using fallback: " + urlFallback);
            urlFromApi = urlFallback;
        }
        return urlFromApi;
    }

    public static String replaceEnvPlaceholder(String link) {
        // Replaces every occurrence, slash included: ".../intimpact/{prodOrNightly}/impact1/..."
        // becomes ".../intimpact/nightly/impact1/..." on nightly builds and
        // ".../intimpact/impact1/..." otherwise.
        return link.replace("{prodOrNightly}/", AppBuildInfo.isNightly() ? "nightly/" : "");
    }

    public static void openSignupApplication() {
        Map params = new HashMap();
        addSignupParams(params, TwsSignupType.Unknown);
        // The Unknown type adds only the default parameters from AppUtils.
        openUrlInApp(MiscUrlStorage.getSignUpUrl(),"https://gdcdyn.broker.example/Universal/Application", null, params);
    }

    /**
     * Switching on a null signupType throws NullPointerException.
     */
    public static void addSignupParams(Map params, TwsSignupType signupType) {
        switch (signupType) {
            case Individual:
                // No break here, so Individual also runs the Universal case: it ends up with ft,
                // ibkr and hardware_info, while Universal alone gets only the last two.
                params.put("ft", "T");
            case Universal:
                params.put("ibkr", "T");
                params.put("hardware_info", ClientIdentity.getInstance().getCompositeKey());
                break;
            case ContinueApplication:
                params.put("c", "t");
                break;
            case Unknown:
                params.putAll(AppUtils.getDefaultParams());
                break;
        }
    }

    public static String getPrimaryWebsiteUrl() {
        // Demo mode returns an empty string, not a URL.
        if (Control.isDemoMode())
            return "";
        else
            return "https://www.broker.example/en/index.php?f=36735";
    }

    /**
     * Where an info page falls back to when the server has no link of its kind (the price management
     * info of the time-in-force list): the primary website.
     */
    public static String getInfoPageUrl() {
        return getPrimaryWebsiteUrl();
    }

    public static String getPromoUrl() {
        // The global trader check applies only inside the impact branch, so a non-impact app
        // always gets the android promo fallback.
        if (ControlFlags.isImpactApp()) {
            if (ControlFlags.isGlobalTraderApp()) {
                return getUrlOrFallback(MiscUrlStorage.getPromoUrl(), replaceEnvPlaceholder("https://api.trading.example/intimpact/{prodOrNightly}/globaltrader1/globaltrader.html#/promo/"));
            }
            return getUrlOrFallback(MiscUrlStorage.getPromoUrl(), replaceEnvPlaceholder("https://api.trading.example/intimpact/{prodOrNightly}/impact1/impact.html#/promo/"));
        }
        return getUrlOrFallback(MiscUrlStorage.getPromoUrl(), replaceEnvPlaceholder("https://api.trading.example/intimpact/{prodOrNightly}/android1/android.html#/promo/"));
    }

    public static String getGlobalTraderUrl() {
        return getUrlOrFallback(MiscUrlStorage.getSignUpUrl(), "https://www.broker.example/Universal/Application?globalTrader=T&ft=T");
    }

    public static String getImpactUrl() {
        // "&ft=T" is appended after the choice is made, so it is added to the server URL as well
        // as to the fallback.
        return getUrlOrFallback(MiscUrlStorage.getSignUpUrl(), "https://www.broker.example/Universal/Application?impact=T") + "&ft=T" ;
    }

    public static String getPartnerDisclaimerUrl() {
        FeatureItem item = FeatureFlags.getInstance().getFeature("hsbc_disclaimer");
        // A feature value overrides the default only when it is present and non-empty.
        if (item != null && StringUtils.isNotEmpty(item.getValue())) {
            return item.getValue();
        }
        return "https://www.partnerbank.example/terms/world-trader-disclaimer/";
    }

    public static String getSignupUrl(TwsSignupType type) {
        Map params = new HashMap();
        addSignupParams(params, type );
        String apiUrl;
        // For ContinueApplication the URL is never empty after this step, so buildUrlWithParams
        // falls back only for the other types.
        if (type == TwsSignupType.ContinueApplication) {
            apiUrl = MiscUrlStorage.getContinueApplicationUrl();
            if (StringUtils.isEmpty(apiUrl)) {
                apiUrl = "https://ndcdyn.broker.example/sso/Login";
            }
        } else {
            apiUrl = MiscUrlStorage.getSignUpUrl();
        }
        return buildUrlWithParams(apiUrl, "https://gdcdyn.broker.example/Universal/Application", params);
    }

    public static void openWhyUs() {
        openUrl(MiscUrlStorage.getWhyIbUrl(), "https://www.broker.example/mobile/whyib.php" );
    }

    public static String getAboutUrl() {
        if (Control.isDemoMode())
            return "https://www.clientportal.example/en/index.php?f=43423";
        else
            return "https://www.broker.example/en/index.php?f=43423";
    }

    public static void requestRestApiLinks() {
        LinksManager.getInstance().requestLinks(Arrays.asList(
                "rest_telemetry",
                "eu_costs_report_ibkr",
                "faq",
                "fyifaq",
                "ibotticket",
                RestWebAppType.CES_and_RATING2.codeName()
        ), new LinksCallback() {
            @Override
            public void onSuccess(Map response) {
                String restTelemetryServer = null;
                // Handled separately so the telemetry URL is stored by its own setter; the loop
                // below also stores it as a base URL under its key.
                List restTelemetry = (List) response.get("rest_telemetry");
                // Only the first LinkItem of a list is used; any further items are ignored.
                LinkItem telemetryItem = LogUtils.hasItems(restTelemetry) ? (LinkItem) restTelemetry.get(0) : null;
                restTelemetryServer = telemetryItem != null ?  telemetryItem.getUrl() : null;
                if (!StringUtils.isEmpty(restTelemetryServer)) {
                    PersistentConfig.instance.setRestTelemetryUrl(restTelemetryServer);
                } else {
                    LogUtils.logError(String.format("LinksUtils.request-> '%s' failed: no links:%s", "rest_telemetry", response));
                }
                // Covers every key in the response, not only the requested ones; keys must be
                // Strings and values Lists, or the casts throw.
                for (Object obj: response.keySet()) {
                    String controlKey = (String) obj;
                    List list = (List) response.get(controlKey);
                    LinkItem item = LogUtils.hasItems(list) ? (LinkItem) list.get(0) : null;
                    String server;
                    server = item != null ? item.getUrl() : null;
                    if (!StringUtils.isEmpty(server)) {
                        PersistentConfig.instance.setBaseUrl(controlKey, server);
                    } else {
                        LogUtils.logError(String.format("LinksUtils.request-> '%s' failed: no links:%s", controlKey, response));
                    }
                }
            }

            @Override
            public void onError(String error) {
                // On error nothing is stored, and earlier persisted URLs remain.
                LogUtils.logError("LinksUtils.requestRestApiEndpoint can't receive link for REST API. Reason:" + error);
            }
        });
    }

    public static abstract class LoggingUrlCallback implements ResultCallback {
        /** The link's URL: handed on as the result. */
        public void onUrl(String url) {
            // Forwards unchanged to ResultCallback.onResult.
            onResult(url);
        }

        @Override
        public void onError(String error) {
            // Errors are only logged; onResult is not called on this path.
            LogUtils.logError("Should not be called when fetching Url.");
        }
    }

}
