package subscription;

import commands.Command;
import messages.AccountMessage;

/**
 * A command that keeps receiving messages for its request (a subscription): it stays registered
 * until it is Finishable and reports done. Subclasses override onMessage, or onResponse which
 * onMessage calls.
 */
public abstract class BaseMessageHandler implements Command, MessageSubscription {

    @Override
    public void onMessage(AccountMessage message) {
        onResponse(message);
    }

    /** A message for this handler; subclasses that read messages here override it. */
    public void onResponse(AccountMessage message) {
    }

    @Override
    public boolean isFinished() {
        return this instanceof MessageSubscription.Finishable && ((MessageSubscription.Finishable) this).isDone();
    }
}
