/*
 * Classifies links for the webview. Most is* helpers take a scheme, not a full URL, and compare it
 * ignoring case; a null scheme never matches. isAutoHelpUrl and isSsoLink take the whole link
 * instead. mustOpenInternally combines these checks for a full URL.
 */
package utils;

import android.net.Uri;

public abstract class LinkUtils {

    /**
     * @see #mustOpenInternally(String)
     */
    public static boolean isDataUsageUrl(String url) {
        return LogUtils.equalsIgnoreCaseNullable("datausage", url);
    }

    /**
     * Check for 'file' scheme
     * @see #mustOpenInternally(String)
     */
    public static boolean isFileUrl(String url) {
        return LogUtils.equalsIgnoreCaseNullable("file", url);
    }

    /**
     * Check for 'blob' scheme
     */
    public static boolean isBlobUrl(String url) {
        return LogUtils.equalsIgnoreCaseNullable("blob", url);
    }

    public static boolean isTradingSettingsUrl(String url) {
        return LogUtils.equalsIgnoreCaseNullable("tradingsettings", url);
    }

    public static boolean isTwsUrl(String url) {
        return LogUtils.equalsIgnoreCaseNullable("tws", url);
    }

    // Indicates that the link should be kept inside the webview
    public static boolean mustOpenInternally(String url) {
        if (!isDataUsageUrl(schemeOf(url))
                && !isFileUrl(schemeOf(url))
                && !isAutoHelpUrl(url)
                && !isTradingSettingsUrl(schemeOf(url))) {
            try {
                // Of the remaining URLs, only a 'tws' scheme stays internal; a parse exception is
                // logged and yields false.
                return isTwsUrl(Uri.parse(url).getScheme());
            } catch(Exception e) {
                LogUtils.logErrorWithCause("TwsLinkUtil.mustBeOpenedInternally exception occurred while URL parsing", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when parsing throws, which makes every scheme comparison false.
     */
    private static String schemeOf(String url) {
        try {
            return Uri.parse(url).getScheme();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isHttpUrl(String url) {
        return LogUtils.equalsIgnoreCaseNullable("http", url);
    }

    public static boolean isHttpsUrl(String url) {
        return LogUtils.equalsIgnoreCaseNullable("https", url);
    }

    public static boolean isSsoScheme(String url) {
        return LogUtils.equalsIgnoreCaseNullable("sso", url);
    }

    public static boolean isSsoLink(String link) {
        // Null or empty links return false without being parsed.
        return util.StringUtils.isNotEmpty(link) &&
                isSsoScheme(Uri.parse(link).getScheme());
    }

    /**
     * Checks if this is the auto help URL.
     * @param url
     */
    public static boolean isAutoHelpUrl(String url){
        // Compares the whole URL, not its scheme, ignoring case.
        return LogUtils.equalsIgnoreCaseNullable("ibkey://auto_help.html", url);
    }
}
