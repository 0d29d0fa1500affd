/*
 * Turns the first message or error into a single OrderStatusListener call, loading an AlgoConfig
 * from a message. It then clears the callback, so each adapter serves one reply.
 */
package orders;

import listeners.AbstractMessageListener;
import messages.AccountMessage;

public class OrderStatusAdapter extends AbstractMessageListener {

    public OrderStatusAdapter(OrderStatusListener callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String message) {
        callback.onError(message);
        callback = null;
    }

    @Override
    public void onMessage(AccountMessage msg) {
        AlgoConfig cfgRec = AlgoConfig.load(msg);
        callback.onStatusUpdate(cfgRec);
        callback = null;
    }

    public OrderStatusListener callback;


}
