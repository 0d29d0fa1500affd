package clarification;

/** Answer of a contract clarification request: the server's response or the error text. */
public interface ClarificationCallback {

    void onResponse(ClarificationResponse response);

    void onError(String errorMessage);
}
