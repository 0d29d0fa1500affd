package callbacks;

import commands.Command;
import messages.AccountMessage;

/**
 * A request's reply handler that hands the reply message on as a response. Subclasses take the
 * response and the error text.
 */
public abstract class MessageCallback implements Command {

    @Override
    public void onMessage(AccountMessage message) {
        onResponse(message);
    }

    @Override
    public abstract void onError(String message);

    public abstract void onResponse(AccountMessage message);
}
