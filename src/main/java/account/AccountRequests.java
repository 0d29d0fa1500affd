package account;

import fields.AccountFields;
import messages.BaseRequest;
import utils.BackPressResult;

/**
 * Default-account requests (35=DA): without ALLOCATION_ID it asks for the default account, with it
 * it sets that one. The reply carries ALLOCATION_ID and IS_DEFAULT.
 */
public final class AccountRequests {
    public static final String TYPE = "DA";

    private AccountRequests() {
    }

    public static BaseRequest getDefaultAccountRequest() {
        BaseRequest request = new BaseRequest(TYPE);
        request.initialize();
        return request;
    }

    public static BaseRequest setDefaultAccountRequest(BackPressResult proposedAccount) {
        BaseRequest request = getDefaultAccountRequest();
        Object id = proposedAccount == null ? null : proposedAccount.orElse(null);
        request.addField(AccountFields.ALLOCATION_ID.of(id == null ? "" : id.toString()));
        return request;
    }
}
