package cylerel.shared.app;

/** Opens the authentication page of a login that continues in the browser or a web view. */
public interface AuthUrlListener {
    void openUrl(String url);
}
