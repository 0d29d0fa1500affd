package http;

import java.util.Map;

import cqe.HttpRequestExecutorProvider;
import cylerel.activity.selectcontract.ResultCallback;

/** A request that POSTs its body when it has one, else GETs. */
public class HttpRequest extends HttpTask {

    public HttpRequest(HttpClient client, String url, String body, Map headers, Integer timeoutMillis) {
        super(client, url, body, body != null ? "POST" : "GET", headers, timeoutMillis);
        this.name = null;
        this.callback = null;
        this.requestType = null;
    }

    /** The request's name in the log. */
    public final String name;
    /** Gets the answer when the request is sent on its own (RestWebAppSsoParamsMgr.sendRequestStatic). */
    public final ResultCallback callback;
    /** The kind of request (which executor queue it belongs to). */
    public final HttpRequestExecutorProvider.RequestType requestType;

    /** A named request of the default client that carries the callback for its answer. */
    public HttpRequest(String name, String url, Map headers, String body, ResultCallback callback,
            HttpRequestExecutorProvider.RequestType requestType) {
        super(HttpClient.getInstance(), url, body, body != null ? "POST" : "GET", headers, null);
        this.name = name;
        this.callback = callback;
        this.requestType = requestType;
    }

    /** The request's tag in the log: its name, else its class. */
    public String getTag() {
        return name != null ? name : super.getTaskName();
    }

    @Override
    public String getTaskName() {
        return name != null ? getTag() : super.getTaskName();
    }
}
