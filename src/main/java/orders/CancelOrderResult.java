package orders;

import java.util.List;

/**
 * The answer to an order cancel request: the server's message (empty when none) and the orders
 * that could not be cancelled.
 */
public class CancelOrderResult {
    private final String m_message;
    private final List<String> m_failureList;

    public CancelOrderResult(String message, List<String> failureList) {
        m_message = message;
        m_failureList = failureList;
    }

    public String getMessage() {
        return m_message;
    }

    public List<String> getFailureList() {
        return m_failureList;
    }
}
