package marketdata;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * Standing handler for futures rollover notices the server pushes (35=RO): the expiring
 * contract (CONIDEX) and the one it rolls to (SWAP_CONIDEX), passed to the listener.
 */
public class RolloverProcessor implements Command {

    public static final String TYPE = "RO";

    /** Told of each rollover. */
    public interface Listener {
        void onRollover(String fromConidEx, String toConidEx);
    }

    private final Listener listener;

    public RolloverProcessor(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(AccountMessage message) {
        if (TYPE.equals(message.getType())) {
            listener.onRollover(AccountFields.CONIDEX.getString(message), AccountFields.SWAP_CONIDEX.getString(message));
        }
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}
