/*
 * Static helpers that send REST calls to a remote service and return the results through a
 * ResultCallback. Each named request builds a path, a method and optional query parameters, then
 * goes through request or resolveAndRequest. resolveAndRequest asks LinksManager for the host of a
 * link type and falls back to a default host when the lookup fails or finds nothing. The response
 * bytes are turned into a String and, for some calls, wrapped by JsonObjectCallback or
 * JsonArrayCallback so the caller receives a parsed JSONObject or JSONArray. Calls that pass the
 * caller's callback directly deliver the raw String.
 */
package cylerel.shared.web;

import android.content.Context;

import control.Control;
import control.LinksManager;

import features.FeatureFlags;

import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.uar.UserAccessRight;
import cylerel.shared.util.DarkThemeChecker;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import links.LinkItem;
import links.LinksCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.DimenResIds;

import rest.RestRequestExecutor;
import rest.RestRequestTask;

import ssoserver.AuthHeader;
import ssoserver.RestWebAppSsoParamsMgr;

import strings.ResourceStrings;

import utils.FeaturesHelper;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

public abstract class ImpactRemoteAPI {

    /**
     * Shared counter that supplies the x-request-id header; it is only advanced by buildHeaders.
     */
    public static int requestCounter = 0;

    /**
     * Builds the session, embedding and request-id headers. Each call takes the current counter
     * value and then increments it, so the first call sends "0" and the next "1".
     */
    public static Map buildHeaders() {
        Map headers = new HashMap(3);
        headers.put("x-ccp-session-id", Control.getInstance().getSessionToken());
        headers.put("x-embedded-in", FeatureFlags.getEmbeddedIn());
        // Post-increment: the header gets the value before the increment.
        headers.put("x-request-id", Integer.toString(requestCounter++));
        return headers;
    }

    /**
     * Posts the body as is and expects a JSON array in the response.
     */
    public static void requestCesConfig(Context context, String body, ResultCallback callback) {
        request(context, "tws.proxy/ces/config", body, "POST", null, null, new JsonArrayCallback(callback));
    }

    /**
     * accountIds is sent as one query parameter value, so several ids must already be joined into
     * a single string by the caller.
     */
    public static void loadImpactSettings(Context context, String accountIds, ResultCallback callback) {
        Map params = new HashMap();
        params.put("accounts", accountIds);
        request(context, "tws.proxy/impact/settings/load", null, "GET",
                null, params, new JsonObjectCallback(callback));
    }

    /**
     * The only request here that sends buildHeaders output. It resolves its host through the
     * "rest_iframes" link type rather than "rest_api", and adds theme, language, time zone, A/B
     * feature and font size parameters so the server can match the device's settings.
     */
    public static void requestDiscoverHandshake(Context context, ResultCallback callback) {
        String host = "https://api.broker.example/";
        Map headers = buildHeaders();

        final String lang = LanguageManager.getCurrentLanguageCode();

        Map<String, String> additionalParams = new HashMap<>(5);
        // Light/dark test param
        additionalParams.put("theme", DarkThemeChecker.getThemeName(context));
        // Adding language support param
        additionalParams.put("lang", lang);
        // time zone support
        additionalParams.put("tz", TimeZone.getDefault().getID());
        // ab features from A/B test
        additionalParams.put("abfeatures", FeaturesHelper.getInstance().getAbFeatures());
        // Adding font size support param
        additionalParams.put("font_size", Integer.toString(ResourceStrings.getInt(DimenResIds.FONT_SIZE)));

        // relativeUrl starts with "/" and is appended to the resolved host with no separator
        // handling.
        resolveAndRequest(context, "rest_iframes", host, "/entry_points/discover/handshake",
                null, "GET", headers, additionalParams, new JsonObjectCallback(callback));
    }

    public static void requestPopularImpact(Context context, String id, ResultCallback callback) {
        Map params = new HashMap();
        params.put("id", id);
        request(context, "tws.proxy/impact/popular/get", null, "GET", null, params, new JsonObjectCallback(callback));
    }

    /**
     * The id is placed into the path with MessageFormat, and the raw String response goes to the
     * callback with no JSON parsing.
     */
    public static void requestRecurringInvestment(Context context, String recurringInvestmentId, ResultCallback callback) {
        request(context, MessageFormat.format("tws.proxy/recinv/recurringInvestments/trade/{0}/recurringInvestmentId", recurringInvestmentId), null, "GET", null, null, callback);
    }

    public static void requestRecurringInvestments(Context context, List<String> accounts, ResultCallback callback) {
        HashMap map = new HashMap();
        // The account list is joined with commas into one parameter, for example ["A1","B2"]
        // becomes "A1,B2"; an empty list gives an empty string.
        map.put("custacctnumber", String.join(",", accounts));
        request(context, "tws.proxy/recinv/recurringInvestment", null, "GET", null, map, callback);
    }

    public static void requestUserAccessRights(Context context, ResultCallback callback) {
        String path = "tws.proxy/acesws/userHasAccessRights";
        // The access-right codes are appended to the path as URL parameters before the request is
        // made.
        String url = UserAccessRight.addUARCodesAsParamsToURL(path);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Sends a POST with no body but with a JSON content type, and passes the raw String
        // response to the caller.
        request(context, url, null, "POST", headers, null, callback);
    }

    public static void requestAccountCapabilities(Context context, String accountId, ResultCallback callback) {
        Map params = new HashMap();
        params.put("accountId", accountId);
        request(context, "tws.proxy/acesws/accountCapabilities", null, "GET", null, params, new JsonObjectCallback(callback));
    }

    public static void requestApplicationStatus(Context context, String platformName, ResultCallback callback) {
        Map params = new HashMap();
        params.put("platform", platformName);
        request(context, "tws.proxy/acesws/applicationStatus", null, "GET", null, params, new JsonObjectCallback(callback));
    }

    /**
     * Resolves the API host for linkType, then runs the request on RestRequestExecutor. Both
     * outcomes of the link lookup still send the request: a lookup failure is logged and the
     * default host is used, so the caller only sees failures from the HTTP call or from later
     * parsing.
     */
    public static void resolveAndRequest(Context context, final String linkType, final String defaultApiHost, final String relativeUrl,
                                          final String body, final String method, final Map headers, final Map params, final ResultCallback callback) {
        LinksManager.getInstance().requestLink(linkType, new LinksCallback() {
            @Override
            public void onFailure(String message) {
                LogUtils.logError("ImpactRemoteAPI.resolveAPIHostAndRequest can't receive link with type '" + linkType + "' from iServer. Reason: '" + message + "'");
                // Falls back to defaultApiHost so a missing link service does not block the call.
                requestWithHost(defaultApiHost, relativeUrl, body, method, headers, params, context, callback);
            }

            @Override
            public void onLinksReceived(Map links) {
                LinkItem linkItem = LinksManager.findLink(linkType, links);
                // A links map without an entry for this type also falls back to the default host.
                String host = linkItem != null ? linkItem.getUrl() : defaultApiHost;
                requestWithHost(host, relativeUrl, body, method, headers, params, context, callback);
            }

            // Builds the final URL by plain concatenation, so the host and relativeUrl must agree
            // on the slash between them.
            public final void requestWithHost(String apiHost, String relativeUrl,
                    final String body, final String method, final Map headers, final Map params, final Context context, final ResultCallback callback) {
                // building URL here
                String finalUrl = apiHost + relativeUrl;

                // request executor (HTTP)
                RestRequestExecutor executor = RestRequestExecutor.getInstance();

                // Wraps the request in a task that adds the service header and selects the SSO
                // type used for these calls.
                RestRequestTask restRequestTask = new RestApiAccessTask(executor, finalUrl, body, method, headers, params, context);

                executor.execute(restRequestTask, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The executor is expected to deliver the body as a byte array; any other
                        // type would fail the cast.
                        handleBytes((byte[]) data);
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(message);
                    }

                    public void handleBytes(byte[] data) {
                        // Decodes the bytes with the platform default charset and hands the text
                        // on, so wrapping callbacks receive a String.
                        callback.onSuccess(new String(data));
                    }
                });
            }
        });
    }

    /**
     * Default entry point for calls to the "rest_api" link type.
     */
    public static void request(Context context, String urlPath, String body, String method, Map headers, Map params, ResultCallback callback) {
        resolveAndRequest(context, "rest_api", "https://api.broker.example/", urlPath,
                body, method, headers, params, callback);
    }

    /**
     * Posts with no body and passes the raw String response to the caller.
     */
    public static void restoreImpactSettings(Context context, ResultCallback callback) {
        request(context, "tws.proxy/impact/settings/restore", null, "POST", null, null, callback);
    }

    /**
     * Adapter that parses a String response into a JSONObject before forwarding it to the wrapped
     * callback.
     */
    public static class JsonObjectCallback implements ResultCallback {
        public final ResultCallback delegate;

        public JsonObjectCallback(ResultCallback responseCallback) {
            this.delegate = responseCallback;
        }

        @Override
        public void onSuccess(Object data) {
            parseJsonObject((String) data);
        }

        @Override
        public void onFailure(String message) {
            delegate.onFailure(message);
        }

        /**
         * Text that is not a JSON object becomes a failure whose message includes the full
         * response text.
         */
        public void parseJsonObject(String data) {
            try {
                delegate.onSuccess(new JSONObject(data));
            } catch (JSONException e) {
                delegate.onFailure("Can't parse service response to JSON: " + data);
            }
        }
    }

    /**
     * Same as JsonObjectCallback, but the response must be a JSON array.
     */
    public static class JsonArrayCallback implements ResultCallback {
        public final ResultCallback delegate;

        public JsonArrayCallback(ResultCallback responseCallback) {
            this.delegate = responseCallback;
        }

        @Override
        public void onSuccess(Object data) {
            parseJsonArray((String) data);
        }

        @Override
        public void onFailure(String message) {
            delegate.onFailure(message);
        }

        public void parseJsonArray(String data) {
            try {
                delegate.onSuccess(new JSONArray(data));
            } catch (JSONException e) {
                delegate.onFailure("Can't parse service response to JSON: " + data);
            }
        }
    }

    /**
     * Request task used by resolveAndRequest. It adds the X-SERVICE header to whatever headers the
     * base task builds from the SSO parameters.
     */
    public static class RestApiAccessTask extends RestRequestTask {

        public RestApiAccessTask(RestRequestExecutor executor, String finalUrl, String body,
                          String method, Map headers, Map params, Context context) {
            super(executor, finalUrl, body, method, headers, params, context);
        }

        @Override
        public String getTaskName() {
            return "RestAPIAccessHTTPTask";
        }

        @Override
        public Map addHeaders(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
            // Starts from the base headers so the SSO headers are kept, then adds the service
            // header.
            Map headers = super.addHeaders(ssoParams);
            headers.put("X-SERVICE", AuthHeader.SERVICE.getValue());
            return headers;
        }

        @Override
        public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
        }
    }
}
