/*
 * Routes the replies of a market-data subscription to its listener: messages of type M are parsed
 * into MarketDataMessage updates, and errors and cancellation both reach onFail. Because
 * isFinished returns false, it stays registered.
 */
package marketdata;

import commands.Command;
import messages.AccountMessage;

/** Receives the market-data replies of a subscription for as long as the connection lasts. */
public class MarketDataCommand implements Command {

    private final MarketDataListener listener;

    public MarketDataCommand(MarketDataListener listener) {
        this.listener = listener;
    }

    public MarketDataListener getListener() {
        return listener;
    }

    @Override
    public void onMessage(AccountMessage message) {
        // Other message types answering the same request are ignored.
        if (MarketDataMessage.TYPE.equals(message.getType())) {
            listener.onData(new MarketDataMessage(message));
        }
    }

    @Override
    public void onError(String error) {
        listener.onFail(error);
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void onCancel() {
        // A cancel is reported to the listener as a failure with the reason "disconnected".
        listener.onFail("disconnected");
    }
}
