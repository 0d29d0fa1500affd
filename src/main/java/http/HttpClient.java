/*
 * Runs each HTTP exchange on a pooled daemon thread. execute queues run(), which opens the
 * connection, sets the method, timeouts and headers, and writes a body when there is one. It then
 * hands the answer's bytes to onResult, or a failure text to onError. The one shared instance owns
 * the thread pool.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cylerel.activity.selectcontract.ResultCallback;
import utils.TaggedLogger;

/**
 * Runs HttpTasks off the calling thread. The answer's body (byte[]) goes to onResult; a failure or
 * an HTTP error status to onError with its reason.
 */
public class HttpClient {

    private static final HttpClient INSTANCE = new HttpClient();
    /**
     * The connect timeout is always this value; the read timeout falls back to it (30 seconds).
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    /**
     * A cached pool adds threads on demand and reuses idle ones; daemon threads do not keep the
     * process alive.
     */
    private final ExecutorService m_executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HttpClient");
        t.setDaemon(true);
        return t;
    });
    private final TaggedLogger m_log = new TaggedLogger("HttpClient:");

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void execute(HttpTask task, ResultCallback callback) {
        execute(task, task.url, callback);
    }

    /** Runs the task against the given address (its own url with added query parameters, say). */
    public void execute(HttpTask task, String url, ResultCallback callback) {
        // Returns at once; the callback is invoked on a pool thread, not the caller's.
        m_executor.execute(() -> run(task, url, callback));
    }

    @SuppressWarnings("unchecked")
    private void run(HttpTask task, String url, ResultCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(task.method);
            conn.setConnectTimeout(DEFAULT_TIMEOUT_MS);
            conn.setReadTimeout(task.timeoutMillis != null ? task.timeoutMillis : DEFAULT_TIMEOUT_MS);
            if (task.headers != null) {
                // headers is a raw Map, so each entry is cast and its key and value are turned
                // into text by String.valueOf.
                for (Object o : task.headers.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    conn.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            // setDoOutput must precede getOutputStream, and the stream is closed before the status
            // is read, so the body is fully sent first.
            if (task.body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(task.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Any status outside 2xx, such as 404, reports "HTTP 404" and its body is never read.
            if (code < 200 || code >= 300) {
                m_log.warning(task.getTaskName() + " HTTP " + code);
                callback.onError("HTTP " + code);
                return;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Copies the body in 8 KB chunks until read signals the end of the stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                callback.onResult(out.toByteArray());
            }
        } catch (IOException | RuntimeException e) {
            m_log.err(task.getTaskName() + " failed", e);
            callback.onError(e.toString());
        } finally {
            // Runs on every path, including the early return for an HTTP error status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
