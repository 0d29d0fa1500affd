package control;

/** Told how a connect the user asked for ended. */
public interface ConnectCallback {

    void onConnected();

    void onFailed(String reason);
}
