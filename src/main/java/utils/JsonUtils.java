package utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import cylerel.shared.persistent.PersistentConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON helpers (Gson), masking and one-way encoding of sensitive text, and a client of the user's
 * cloud file storage on the server: create() names the user's folder, request() fetches a file
 * (or, for a HeaderCallback, one header of it) off the calling thread.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();
    private static final ExecutorService CLOUD_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CloudStorage");
        t.setDaemon(true);
        return t;
    });

    /** Scheme of the cloud storage address: https unless the SSL setting lets the host go plain (the stand-in server on loopback). */
    public static String cloudScheme(String host) {
        return PersistentConfig.instance.isSslRequired(host) ? "https" : "http";
    }

    // ---- JSON ----

    /** The object read from the JSON text, null for null, empty or malformed text. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    // ---- sensitive text ----

    /** All but the last 4 characters replaced by '*' (shorter text fully masked). */
    public static String mask(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        int keep = value.length() > 4 ? 4 : 0;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - keep)).toString();
    }

    /** One-way encoding (SHA-256, lower-case hex) of the text. */
    public static String encrypt(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- cloud storage ----

    /** Answers of a cloud request. */
    public abstract static class CloudCallback {
        public abstract void onResponseCode(int responseCode);

        public abstract void onFailure(String errorMessage);

        public abstract void onNotFound();

        public abstract void onData(byte[] binaryData);
    }

    /** Receives the file's content. */
    public abstract static class DownloadCallback extends CloudCallback {
    }

    /** Receives one header of the file (headerName()); a date header arrives as onTimestamp. */
    public abstract static class HeaderCallback extends CloudCallback {
        public abstract String headerName();

        public abstract void onTimestamp(long timestamp);

        /** Parses an HTTP date (or a number of milliseconds) and passes it on. */
        public void onHeader(String value) {
            long stamp;
            try {
                stamp = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date d = f.parse(value.trim());
                    stamp = d.getTime();
                } catch (java.text.ParseException pe) {
                    onFailure("bad " + headerName() + " header: " + value);
                    return;
                }
            }
            onTimestamp(stamp);
        }
    }

    public final String fileName;
    public final String host;
    public final String userId;
    public final String dataCenter;
    public final boolean paper;

    private JsonUtils(String fileName, String host, String userId, String dataCenter, boolean paper) {
        this.fileName = fileName;
        this.host = host;
        this.userId = userId;
        this.dataCenter = dataCenter;
        this.paper = paper;
    }

    /** A cloud client for the user's folder on the server host (null without host or user). */
    public static JsonUtils create(String fileName, String host, String userId, String dataCenter, boolean paper) {
        if (host == null || host.isEmpty() || userId == null || userId.isEmpty()) {
            return null;
        }
        return new JsonUtils(fileName, host, userId, dataCenter, paper);
    }

    /** The address of a file of this user. */
    public String urlFor(String key) {
        try {
            return cloudScheme(host) + "://" + host + "/cloud/" + (dataCenter == null ? "" : URLEncoder.encode(dataCenter, "UTF-8").replace("+", "%20") + "/")
                    + URLEncoder.encode(userId, "UTF-8").replace("+", "%20") + "/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20") + (paper ? "?paper=1" : "");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fetches the file (or its header) in the background; exactly one answer follows the response code. */
    public void request(String key, CloudCallback callback) {
        CLOUD_EXECUTOR.execute(() -> fetch(key, callback));
    }

    private void fetch(String key, CloudCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlFor(key)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (callback instanceof HeaderCallback) {
                conn.setRequestMethod("HEAD");
            }
            int code = conn.getResponseCode();
            callback.onResponseCode(code);
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                callback.onNotFound();
            } else if (code < 200 || code >= 300) {
                callback.onFailure("HTTP " + code);
            } else if (callback instanceof HeaderCallback) {
                HeaderCallback hc = (HeaderCallback) callback;
                String value = conn.getHeaderField(hc.headerName());
                if (value == null) {
                    hc.onNotFound();
                } else {
                    hc.onHeader(value);
                }
            } else {
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    callback.onData(out.toByteArray());
                }
            }
        } catch (IOException | RuntimeException e) {
            callback.onFailure(e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
