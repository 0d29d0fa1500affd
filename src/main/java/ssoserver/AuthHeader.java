package ssoserver;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which account-management web page to open with single sign-on: the SSO action and page, extra
 * parameters, whether it opens directly (no SSO), and optionally a title, an e-mail to pre-fill and
 * the activity to show it in. The action and page names are the server's (the SSO reply's URL is
 * built from them).
 */
public class AuthHeader {

    /** The actions and pages of market-data subscriptions. */
    public static final class Actions {
        public String marketDataAction() {
            return "md_subscriptions";
        }

        public String marketDataPage() {
            return "market_data";
        }
    }

    /** The service name sent in the X-SERVICE header of web-app requests. */
    public static final class Service {
        public String getValue() {
            return "mobile";
        }
    }

    /** Builds page URLs from a base URL and parameters. */
    public static final class Builder {
        public String buildUrl(String base, Map<String, String> params) {
            StringBuilder b = new StringBuilder(base == null ? "" : base);
            char sep = b.indexOf("?") < 0 ? '?' : '&';
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    b.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                    sep = '&';
                }
            }
            return b.toString();
        }

        /** A relative page URL: the parameters as a query ("?a=b&..."). */
        public String buildUrl(Map<String, String> params) {
            return buildUrl("", params);
        }

        private static String encode(String s) {
            try {
                return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                return s;
            }
        }
    }

    public static final Actions ACTIONS = new Actions();
    public static final Service SERVICE = new Service();
    public static final AuthHeader INSTANCE = new AuthHeader(null, null, false, null);
    /** The account settings page. */
    public static final AuthHeader DEFAULT = new AuthHeader("account_settings", "settings", false, null);
    public static final AuthHeader CRYPTO_PLUS_LINK = new AuthHeader("trading_permissions", "crypto_plus", false, null);
    public static final AuthHeader IPO_SUBSCRIPTIONS_LINK = new AuthHeader("ipo", "ipo_subscriptions", false, null);

    private final String action;
    private final String page;
    private final boolean direct;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private volatile String email;
    private volatile String header;
    private volatile Class activityClass;

    public AuthHeader(String action, String page, boolean direct, Map<String, String> parameters) {
        this.action = action;
        this.page = page;
        this.direct = direct;
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    /** An empty header to fill with parameters. */
    public static AuthHeader create() {
        return new AuthHeader(null, null, false, null);
    }

    public static AuthHeader eventTraderLink() {
        return new AuthHeader("event_trader", "event_contracts", false, null);
    }

    /** Adds the "name=value&..." parameters of an SSO parameter string to the map. */
    public static void addSsoParams(Map<String, String> params, String ssoParam) {
        if (ssoParam == null) {
            return;
        }
        for (String pair : ssoParam.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            } else if (!pair.isEmpty()) {
                params.put(pair, "");
            }
        }
    }

    public Builder builder() {
        return new Builder();
    }

    public AuthHeader copy() {
        AuthHeader c = new AuthHeader(action, page, direct, parameters);
        c.email = email;
        c.header = header;
        c.activityClass = activityClass;
        return c;
    }

    /** A copy of this page with the given parameters added (a page constant stays as it is). */
    public AuthHeader withParams(Map<String, String> params) {
        AuthHeader c = copy();
        if (params != null) {
            c.parameters.putAll(params);
        }
        return c;
    }

    /** Sets the page title; returns this. */
    public AuthHeader header(String title) {
        header = title;
        return this;
    }

    public String getHeader() {
        return header;
    }

    public String getAction() {
        return action;
    }

    public String getPage() {
        return page;
    }

    public boolean isDirect() {
        return direct;
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public void setParameters(Map<String, String> params) {
        parameters.clear();
        if (params != null) {
            parameters.putAll(params);
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }

    @Override
    public String toString() {
        return "AuthHeader[" + action + "/" + page + parameters + "]";
    }
}
