package messages;

/** Receives the replies of a trades request: the trades, or the error text. */
public interface TradesRequestCallback {
    void onSuccess(TradesResponse response);

    void onError(String msg);
}
