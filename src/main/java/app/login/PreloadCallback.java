package app.login;

/**
 * Told when a web app preload ends: errorMsg is null when the page mounted or failed to load, and
 * holds the reason when the preload timed out.
 */
public interface PreloadCallback extends PreloadWebViewClient.PreloadCallback {
    @Override
    void onFinished(String errorMsg);
}
