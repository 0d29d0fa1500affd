package cqe;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's HTTP requests off the UI thread: one worker per kind of request, so requests of
 * one kind run in order and a slow kind does not hold up another.
 */
public final class HttpRequestExecutorProvider {

    /** The kinds of HTTP request, each with its own worker. */
    public enum RequestType {
        LOGIN,
        NEWS2_LANGUAGES
    }

    private static final Map<RequestType, ExecutorService> s_executors = new EnumMap<>(RequestType.class);

    private HttpRequestExecutorProvider() {
    }

    public static synchronized ExecutorService executor(RequestType type) {
        ExecutorService e = s_executors.get(type);
        if (e == null) {
            e = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Http " + type.name());
                t.setDaemon(true);
                return t;
            });
            s_executors.put(type, e);
        }
        return e;
    }
}
