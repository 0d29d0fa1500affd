package orders;

/**
 * Receives account-related-data updates, or the error that ended them.
 */
public interface AccountRelatedDataListener {
    void onData(AccountRelatedData data);

    void onError(String error);
}
