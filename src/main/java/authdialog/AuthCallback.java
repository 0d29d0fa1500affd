package authdialog;

/**
 * Receives the result of a PIN or fingerprint authentication dialog: the PIN the user entered
 * (the caller checks it), a recognized fingerprint, or a cancel. callUid identifies the request,
 * so a dialog restored after recreation answers the right caller.
 */
public interface AuthCallback {
    long callUid();

    void onPinEntered(String pin);

    void onAuthenticated();

    void onAuthCancelled();
}
