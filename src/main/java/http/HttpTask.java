package http;

import java.util.Map;

/** One HTTP exchange for HttpClient: address, method, headers and body (null for none). */
public class HttpTask {

    public final HttpClient client;
    public final String url;
    public final String body;
    public final String method;
    public final Map headers;
    /** Read timeout in milliseconds; null for the client's default. */
    public final Integer timeoutMillis;

    public HttpTask(HttpClient client, String url, String body, String method, Map headers, Integer timeoutMillis) {
        this.client = client;
        this.url = url;
        this.body = body;
        this.method = method;
        this.headers = headers;
        this.timeoutMillis = timeoutMillis;
    }

    /** Name of the task in the log. */
    public String getTaskName() {
        return getClass().getSimpleName();
    }
}
