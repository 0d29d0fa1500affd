package rest;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

/**
 * One REST call to a web-app service that RestRequestExecutor signs with the SSO parameters of
 * getSsoType(): address, method, body, headers and query parameters. Subclasses name the task,
 * pick the SSO service and add headers of their own in addHeaders.
 */
public class RestRequestTask {

    private final RestRequestExecutor executor;
    private final String url;
    private final String body;
    private final String method;
    private final Map headers;
    private final Map params;
    private final Context context;

    public RestRequestTask(RestRequestExecutor executor, String url, String body, String method, Map headers,
            Map params, Context context) {
        this.executor = executor;
        this.url = url;
        this.body = body;
        this.method = method;
        this.headers = headers;
        this.params = params;
        this.context = context;
    }

    public String getTaskName() {
        return "RestRequestTask";
    }

    /** The SSO service whose token signs the call. */
    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    /** The task's headers with the SSO token (Authorization) and the SSO parameters added. */
    @SuppressWarnings("unchecked")
    public Map addHeaders(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        Map result = new HashMap();
        if (headers != null) {
            result.putAll(headers);
        }
        if (ssoParams != null) {
            if (ssoParams.getToken() != null) {
                result.put("Authorization", "Bearer " + ssoParams.getToken());
            }
            if (ssoParams.getParams() != null) {
                result.putAll(ssoParams.getParams());
            }
        }
        return result;
    }

    /** The address with the query parameters appended (URL-encoded). */
    public String fullUrl() {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            sb.append(sep).append(encode(String.valueOf(e.getKey()))).append('=').append(encode(String.valueOf(e.getValue())));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    public RestRequestExecutor executor() {
        return executor;
    }

    public String url() {
        return url;
    }

    public String body() {
        return body;
    }

    public String method() {
        return method;
    }

    public Context context() {
        return context;
    }
}
