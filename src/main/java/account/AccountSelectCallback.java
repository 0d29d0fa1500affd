package account;

import control.AccountData;

/** Told when the server has switched the session to the chosen account, or why it did not. */
public interface AccountSelectCallback {

    void onSelected(AccountData data);

    void onError(String reason);
}
