package commands;

import messages.AccountMessage;

/** A command that takes its request's replies as messages. */
public interface MessageCommand {
    void onMessage(AccountMessage message);
}
