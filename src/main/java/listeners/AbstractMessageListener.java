package listeners;

import commands.Command;
import messages.AccountMessage;

/**
 * Base of the reply listeners of order requests: the replies come in as messages or an error;
 * a listener may also take a result text with its message and the end of the replies.
 */
public abstract class AbstractMessageListener implements Command {

    /** A result text that came with a reply message. */
    public void onResult(String message, AccountMessage accountMessage) {
    }

    /** No more replies will come. */
    public void onComplete() {
    }
}
