package cylerel.shared.activity.login;

import cylerel.activity.selectcontract.ResultCallback;

/**
 * Adds a completion hook, onDone, to the result callback.
 */
public interface LoginCallback extends ResultCallback {
    void onDone();
}
