package rest;

import java.util.Map;

import cqe.HttpRequestExecutorProvider;
import http.HttpClient;
import http.HttpTask;
import ssoserver.RestWebAppSsoParamsMgr;
import strings.ResourceStrings;

/**
 * A REST call made once the SSO parameters of its service arrive (it is the listener handed to
 * RestWebAppSsoParamsMgr.requestParams): the parameters sign the call, the answer goes to the
 * response handler. GET without a body, POST with one.
 */
public class ApiRequest extends RestRequestTask implements RestWebAppSsoParamsMgr.ISsoParametersListener {
    private final String m_name;
    private final ApiResponseHandler m_handler;
    private final HttpRequestExecutorProvider.RequestType m_type;

    public ApiRequest(String name, String url, String body, Map headers, ApiResponseHandler handler,
                      HttpRequestExecutorProvider.RequestType type) {
        super(RestRequestExecutor.getInstance(), url, body, body == null ? "GET" : "POST", headers, null,
                ResourceStrings.context());
        m_name = name;
        m_handler = handler;
        m_type = type;
    }

    @Override
    public String getTaskName() {
        return m_name;
    }

    /** The name the SSO callback is logged under. */
    public String ssoCallbackName() {
        return m_name + "SSOCallback";
    }

    public HttpRequestExecutorProvider.RequestType requestType() {
        return m_type;
    }

    @Override
    public void onParams(RestWebAppSsoParamsMgr.SsoParams params) {
        Map headers = addHeaders(params);
        HttpClient client = HttpClient.getInstance();
        client.execute(new HttpTask(client, fullUrl(), body(), method(), headers, null) {
            @Override
            public String getTaskName() {
                return m_name;
            }
        }, m_handler);
    }

    @Override
    public void onError(String error, ErrorCode code) {
        m_handler.onError(ssoCallbackName() + ": no SSO parameters (" + code + "): " + error);
    }
}
