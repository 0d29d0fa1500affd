package account;

import messages.AccountMessage;

/** Result of an account request: the reply message, or the error text. */
public interface AccountCallback {
    void onSuccess(AccountMessage message);

    void onError(String reason);
}
