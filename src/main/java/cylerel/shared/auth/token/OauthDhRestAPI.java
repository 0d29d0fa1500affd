package cylerel.shared.auth.token;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth login of the broker's REST service: start() hands the authorization address to open
 * (the user signs in outside the app and comes back with a code), continueWithAuthCode exchanges
 * the code for the session token and the user name. The service address is the setting
 * -Dcylerel.oauth.server (a test server when test is true: -Dcylerel.oauth.test.server); with
 * none set the login fails with that reason.
 */
public class OauthDhRestAPI {

    /** The steps the callback is told of. */
    public enum RequestType { Authentication, Userinfo, Sessions }

    public interface Callback {
        void onRequestStarted(RequestType type);

        void onAuthorizationStarted(String url, String state) throws JSONException;

        void onSucceeded(String token, String userName);

        void onFailed(String error);
    }

    private final boolean m_test;
    private final Callback m_callback;
    private volatile String m_state;

    public OauthDhRestAPI(boolean test, Callback callback) {
        m_test = test;
        m_callback = callback;
    }

    private String server() {
        String s = System.getProperty(m_test ? "cylerel.oauth.test.server" : "cylerel.oauth.server");
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /** Begins the login: the authorization address goes to the callback. */
    public void start() {
        String server = server();
        if (server == null) {
            m_callback.onFailed("no OAuth server set");
            return;
        }
        m_callback.onRequestStarted(RequestType.Authentication);
        m_state = UUID.randomUUID().toString();
        try {
            m_callback.onAuthorizationStarted(server + "/authorize?state=" + m_state, m_state);
        } catch (JSONException e) {
            m_callback.onFailed(e.getMessage());
        }
    }

    /** The user came back with the code: it is exchanged for the token (on a worker thread). */
    public void continueWithAuthCode(final String authCode, final String state) {
        final String server = server();
        if (server == null || m_state == null || !m_state.equals(state)) {
            m_callback.onFailed(server == null ? "no OAuth server set" : "OAuth state does not match");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_callback.onRequestStarted(RequestType.Userinfo);
                    JSONObject token = post(server + "/token", "code=" + URLEncoder.encode(authCode, "UTF-8"));
                    m_callback.onRequestStarted(RequestType.Sessions);
                    m_callback.onSucceeded(token.getString("access_token"), token.optString("user", null));
                } catch (IOException | JSONException e) {
                    m_callback.onFailed(e.getMessage());
                }
            }
        }, "OauthDhRestAPI").start();
    }

    private static JSONObject post(String url, String form) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() / 100 != 2) {
                throw new IOException("OAuth server answered " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    b.write(buf, 0, n);
                }
                return new JSONObject(b.toString("UTF-8"));
            }
        } finally {
            c.disconnect();
        }
    }
}
