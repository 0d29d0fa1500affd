package command;

import android.util.Log;

import commands.Command;
import messages.AccountMessage;

/**
 * Base of the handlers that receive a request's replies. An error reply goes to onFailure unless a
 * subclass handles onError itself; a request that timed out reports an error.
 */
public abstract class BaseCommand implements Command {

    @Override
    public void onMessage(AccountMessage message) {
    }

    @Override
    public void onError(String error) {
        onFailure(error);
    }

    /** The request failed with the given error text. */
    public void onFailure(String error) {
        Log.w(getClass().getSimpleName(), "request failed: " + error);
    }

    /** Replies keep coming under the request's id (an order list's updates) until it is cancelled (Control.sendSymbol). */
    @Override
    public boolean isFinished() {
        return false;
    }

    /** No reply came in time. */
    public void onTimeout() {
        onError("timeout");
    }
}
