package cylerel.shared.activity.login;

/**
 * Receives the languages the server offers for the app (result), or why they could not be loaded.
 */
public interface LanguagesCallback {
    void onResult(Object result);

    void onFailed(String error);

    void onCancelled();
}
