package orders;

/** Takes an account's position in a contract (PositionAccountListener), or the error text. */
public interface PositionCallback {
    void onPosition(String account, String currency, String size);

    void onError(String message);
}
