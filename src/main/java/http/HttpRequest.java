package http;

import java.util.Map;

/** A request that POSTs its body when it has one, else GETs. */
public class HttpRequest extends HttpTask {

    public HttpRequest(HttpClient client, String url, String body, Map headers, Integer timeoutMillis) {
        super(client, url, body, body != null ? "POST" : "GET", headers, timeoutMillis);
    }
}
