package utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Building URL query strings, and app-wide values used in requests and logs. */
public class AppUtils {

    /** Longest text written to the log in one piece (see StringUtils.formatForLog). */
    public static int logMaxLength = 4000;

    private AppUtils() {
    }

    /** Appends "?key=value" (or "&key=value" when the URL has a query); the value as given. Null values are left out. */
    public static StringBuilder appendParam(StringBuilder sb, String key, Object value) {
        if (value == null) {
            return sb;
        }
        return appendRawParam(sb, key, String.valueOf(value));
    }

    public static StringBuilder appendRawParam(StringBuilder sb, String key, String value) {
        sb.append(sb.indexOf("?") >= 0 ? '&' : '?').append(key).append('=').append(value);
        return sb;
    }

    public static StringBuilder appendBooleanParam(StringBuilder sb, String key, Boolean value) {
        return appendRawParam(sb, key, String.valueOf(Boolean.TRUE.equals(value)));
    }

    /** Like appendParam, with the value URL-encoded. */
    public static StringBuilder addUrlParam(StringBuilder sb, String key, String value) {
        return appendRawParam(sb, key, encode(value));
    }

    /** Appends every entry, key and value URL-encoded. */
    public static StringBuilder appendQueryParams(StringBuilder sb, Map params) {
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                appendRawParam(sb, encode(String.valueOf(e.getKey())), encode(String.valueOf(e.getValue())));
            }
        }
        return sb;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query parameters of the URI, first value of each name. */
    public static Map<String, String> getQueryParams(Uri uri) {
        Map<String, String> result = new LinkedHashMap<>();
        if (uri == null || uri.isOpaque()) {
            return result;
        }
        for (String name : uri.getQueryParameterNames()) {
            result.put(name, uri.getQueryParameter(name));
        }
        return result;
    }

    /** Parameters sent with a sign-up of unknown type. */
    public static Map<String, String> getDefaultParams() {
        Map<String, String> params = new HashMap<>();
        params.put("ibkr", "T");
        return params;
    }

    public static int logSettings() {
        return logMaxLength;
    }

    private static volatile String s_userLogin;

    /** Set by the login on success (null on logout). */
    public static void setUserLogin(String userName) {
        s_userLogin = userName;
    }

    /** The signed-in user's login name, null when no user is signed in. */
    public static String userLogin() {
        return s_userLogin;
    }
}
