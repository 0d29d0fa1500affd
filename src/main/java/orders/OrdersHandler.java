package orders;

import listeners.AbstractMessageListener;
import messages.AccountMessage;

/**
 * The reply handler of an algo configuration request: reads the AlgoConfig from the reply and
 * hands it to the callback once; an error is handed on the same way.
 */
public class OrdersHandler extends AbstractMessageListener {
    public OrdersCallback callback;

    public OrdersHandler(OrdersCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(AccountMessage message) {
        if (callback != null) {
            callback.onStatusUpdate(AlgoConfig.load(message));
            callback = null;
        }
    }

    @Override
    public void onError(String message) {
        if (callback != null) {
            callback.onError(message);
            callback = null;
        }
    }
}
