package connection;

import control.Control;

import cylerel.shared.app.BaseTwsPlatform;

/**
 * Checks whether the session's connection to the server is up (Control connected, not dropped)
 * and tells the callback; with onUiThread the answer is posted to the UI thread.
 */
public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    public static void check(boolean onUiThread, final ConnectionCallback callback) {
        Control control = Control.getInstance();
        final boolean connected = control != null && control.isConnected() && !control.isConnectionDropped();
        Runnable answer = () -> {
            if (connected) {
                callback.onConnected();
            } else {
                callback.onFailed();
            }
        };
        if (onUiThread) {
            BaseTwsPlatform.post(answer);
        } else {
            answer.run();
        }
    }
}
