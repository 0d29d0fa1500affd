package cylerel.shared.activity.login;

import android.content.Context;

import login.UserCredentialsForDemoEmail;

/**
 * Receives what the demo login dialog collected; submitLogin answers whether the login started
 * (false keeps the dialog open to correct the input).
 */
public interface DemoLoginPopupListener {
    boolean submitLogin(UserCredentialsForDemoEmail user, DemoLoginLogic.LoginUiProvider uiProvider);

    Context context();
}
