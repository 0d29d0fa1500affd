package cylerel.shared.activity.login;

import utils.ResultCallback;

/**
 * Adds a completion hook, onDone, to the result callback.
 */
public interface LoginCallback extends ResultCallback {
    void onDone();
}
