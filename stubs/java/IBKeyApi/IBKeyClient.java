package IBKeyApi;

/**
 * Stand-in for the IB Key SDK client interface (the SDK itself is not available): the calls the
 * app makes on the key client. Each reports a failure through its error callback.
 */
public interface IBKeyClient {

    /** Receives the error of a failed call. */
    interface ErrorCallback {
        void onError(KeyCallbackError error);
    }

    /** Refreshes which IB Key features the user may use. */
    void updateAllowedFeatures(String user, ErrorCallback onError);

    /** Whether IB Key is activated on this device for the account. */
    boolean isActivated(String accountId);

    /** Whether an IB Key activation for the platform store is running now. */
    boolean isConfiguring(IPlatformAccessor accessor);

    /** Fetches the IB Key contact page (HTML) for the source key, in the language given. */
    void getContactUsHtml(boolean debug, String sourceKey, String language, keyapi.HtmlCallback callback);
}
