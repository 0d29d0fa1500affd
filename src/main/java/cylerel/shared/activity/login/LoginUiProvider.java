package cylerel.shared.activity.login;

import android.os.Bundle;

/**
 * What the login logic needs from the screen: showing a dialog by id and a short message.
 */
public interface LoginUiProvider {
    void showDialog(int id, Bundle args);

    void showToast(int messageId, int duration);
}
