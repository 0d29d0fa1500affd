package messages;

import commands.Command;

/**
 * Hands the replies of a trades request to its callback: the first reply is the full list, the
 * end marker after it is skipped, later replies are updates. It stays registered (a
 * subscription) until the request is cancelled.
 */
public class TradesHandler implements Command {
    private final TradesRequestCallback m_callback;
    private boolean m_gotFirst;

    public TradesHandler(TradesRequestCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onMessage(AccountMessage message) {
        boolean first;
        synchronized (this) {
            if (TradesResponse.isEndMarker(message)) {
                if (m_gotFirst) {
                    return;
                }
            }
            first = !m_gotFirst;
            m_gotFirst = true;
        }
        if (m_callback != null) {
            m_callback.onSuccess(TradesResponse.fromMessage(message, first));
        }
    }

    /** A subscription: replies keep coming until the request is cancelled. */
    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void onError(String error) {
        if (m_callback != null) {
            m_callback.onError(error);
        }
    }
}
