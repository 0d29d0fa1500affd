package connection;

/** The answer of a connection check. */
public interface ConnectionCallback {

    void onConnected();

    void onFailed();
}
