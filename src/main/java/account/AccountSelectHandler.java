/*
 * Handles the reply to an account-select request: it makes the named account current if the
 * session knows it, then tells the callback.
 */
package account;

import org.json.JSONObject;

import control.AccountData;
import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the account-select reply to its callback; the selected account becomes current. */
public class AccountSelectHandler extends BaseHandler {

    private final AccountSelectCallback callback;

    public AccountSelectHandler(AccountSelectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        AccountData data = new AccountData(response);
        // The lookup tries ids first, then aliases; an unknown id leaves the current account
        // unchanged, yet the callback still gets onSelected.
        Account selected = AllocationDataHolder.findAccount(data.getAccountId());
        if (selected != null) {
            AllocationDataHolder.setCurrentAccount(selected);
        }
        if (callback != null) {
            callback.onSelected(data);
        }
    }

    @Override
    public void onError(String error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
