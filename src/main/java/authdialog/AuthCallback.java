package authdialog;

/**
 * Receives the result of a PIN or fingerprint authentication dialog. callUid identifies the
 * request, so a dialog restored after recreation answers the right caller.
 */
public interface AuthCallback {
    long callUid();

    void onAuthenticated();

    void onAuthCancelled();
}
