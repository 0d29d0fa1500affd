/*
 * Fetches a URL's body with a blocking GET and reports the result through the callback: the bytes
 * and content type on HTTP 200, otherwise null bytes with an error text, either the status code or
 * the exception.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the bytes behind a URL with a plain GET, on the calling thread.
 */
public final class HttpLoader {
    public static final int TIMEOUT_MILLIS = 15000;

    /** Gets the loaded bytes and their content type, or null bytes and the error. */
    public interface Callback {
        void onLoaded(byte[] data, String type, String error);
    }

    private HttpLoader() {
    }

    public static void load(String url, Callback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200, including other 2xx codes, counts as failure, and no body
            // is read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onLoaded(null, null, "HTTP " + code);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                callback.onLoaded(out.toByteArray(), connection.getContentType(), null);
            }
        } catch (IOException | RuntimeException e) {
            callback.onLoaded(null, null, e.toString());
        } finally {
            // Runs on every path, including the early return after a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
