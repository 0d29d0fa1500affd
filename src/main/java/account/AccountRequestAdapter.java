package account;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/** Hands the reply of an account request to its AccountCallback; a reply with ERROR_TEXT counts as an error. */
public class AccountRequestAdapter implements Command {
    private final AccountCallback callback;

    public AccountRequestAdapter(AccountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(AccountMessage message) {
        String error = AccountFields.ERROR_TEXT.getString(message);
        if (error != null && !error.isEmpty()) {
            callback.onError(error);
        } else {
            callback.onSuccess(message);
        }
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}
