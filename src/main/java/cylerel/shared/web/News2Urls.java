package cylerel.shared.web;

/**
 * The base url of the news web app ("rest_api" link), set once the links arrive after login.
 */
public final class News2Urls {
    private static volatile String s_baseUrl;

    private News2Urls() {
    }

    public static void setBaseUrl(String url) {
        s_baseUrl = url;
    }
}
