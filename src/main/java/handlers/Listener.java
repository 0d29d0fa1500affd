package handlers;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * A command that reads every reply itself in handle(). An error reply reaches handle() too, as a
 * message with STATUS=0 and the error's text in ERROR_TEXT.
 */
public interface Listener extends Command {

    /** Reads one reply; implementers override this or onMessage. */
    default void handle(AccountMessage msg) {
    }

    @Override
    default void onMessage(AccountMessage message) {
        handle(message);
    }

    @Override
    default void onError(String error) {
        StringBuffer b = new StringBuffer();
        AccountFields.STATUS.appendTo(b, Boolean.FALSE);
        AccountFields.ERROR_TEXT.appendTo(b, error == null ? "" : error);
        handle(new AccountMessage(b.toString()));
    }
}
