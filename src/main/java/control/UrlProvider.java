package control;

import cylerel.shared.persistent.MiscUrlStorage;

/** The addresses the server lists for the app by key (the misc urls of the login), null when not listed. */
public final class UrlProvider {
    private UrlProvider() {
    }

    public static String getUrl(String key) {
        return MiscUrlStorage.getMiscUrl(key);
    }
}
