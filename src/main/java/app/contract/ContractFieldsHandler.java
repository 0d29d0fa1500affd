/*
 * Turns an account message's strikes and rights into calls on target. A status that is present but
 * not true reports the error text; a message with no status at all counts as success, and both
 * lists are split on semicolons.
 */
package app.contract;

import util.StringUtils;

import fields.AccountFields;

import handlers.Listener;

import messages.AccountMessage;

import utils.TokenList;
import util.Tokenizer;

public class ContractFieldsHandler implements Listener {
    public final ContractFieldsCallback target;

    public ContractFieldsHandler(ContractFieldsCallback target) {
        this.target = target;
    }

    @Override
    public void handle(AccountMessage msg) {
        String strikes = AccountFields.STRIKES.value(msg.payload());
        String rights = AccountFields.RIGHTS.value(msg.payload());
        // A present but unset status flag means the request failed
        if (AccountFields.STATUS.has(msg.payload()) && !AccountFields.STATUS.isTrue(msg.payload())) {
            target.onFailure(AccountFields.ERROR_TEXT.value(msg.payload()));
        } else {
            // An absent or empty field yields null rather than an empty list; "100;105", for
            // example, gives two tokens.
            TokenList strikeList = StringUtils.isNotEmpty(strikes) ? Tokenizer.split(strikes, ";") : null;
            TokenList rightList = StringUtils.isNotEmpty(rights) ? Tokenizer.split(rights, ";") : null;
            target.onStrikesAndRights(strikeList, rightList);
        }

    }
}
