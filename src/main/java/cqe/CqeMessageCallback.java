package cqe;

import cqeservice.CqeMessage;
import cylerel.activity.selectcontract.ResultCallback;

/**
 * Keeps the answer of one CQE request (the message, or that it failed) so a dialog built later can
 * show it, and tells the listener when the answer arrives.
 */
public class CqeMessageCallback implements ResultCallback<Object> {
    private final Runnable m_onUpdate;
    private volatile CqeMessage m_cqeMessage;
    private volatile boolean m_failed;

    public CqeMessageCallback(Runnable onUpdate) {
        m_onUpdate = onUpdate;
    }

    @Override
    public void onResult(Object result) {
        m_cqeMessage = (CqeMessage) result;
        m_failed = false;
        notifyUpdate();
    }

    @Override
    public void onFail(String reason) {
        m_failed = true;
        notifyUpdate();
    }

    private void notifyUpdate() {
        if (m_onUpdate != null) {
            m_onUpdate.run();
        }
    }

    public boolean isFailed() {
        return m_failed;
    }

    /** The message received, null while none came. */
    public CqeMessage getCqeMessage() {
        return m_cqeMessage;
    }
}
