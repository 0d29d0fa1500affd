package app.contract;

import utils.TokenList;

/** Gets an option contract's strikes and rights (each null when the reply has none), or the failure text. */
public interface ContractFieldsCallback {

    void onStrikesAndRights(TokenList strikes, TokenList rights);

    void onFailure(String error);
}
