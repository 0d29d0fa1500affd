package cqe;

/**
 * The kinds of the app's HTTP requests (each request names its kind).
 */
public final class HttpRequestExecutorProvider {

    /** The kinds of HTTP request. */
    public enum RequestType {
        LOGIN,
        NEWS2_LANGUAGES
    }

    private HttpRequestExecutorProvider() {
    }
}
