package orders;

/**
 * Told the buying power figures of the followed account (as an AccountDataListener of an
 * AccountRelatedDataSubscriber), or that they could not be had.
 */
public interface BuyingPowerCallback extends AccountDataListener {
    void onData(BuyingPowerData data);

    void onFailure(String error);

    @Override
    default void onAccountRelatedDataChanged(AccountRelatedData accountRelatedData) {
        onData(new BuyingPowerData(accountRelatedData));
    }
}
