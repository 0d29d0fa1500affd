package performance;

/**
 * Gets the basic performance figures of an option strategy (CBP request), or why not.
 */
public interface BasicDataCallback {
    void onSuccess(PerformanceData result);

    void onFail(String reason);
}
