package fyicontrol;

import feature.fyi.lib.model.FYINotification;
import push.PushHandler;

/**
 * The session's FYI notification window: open while the user looks at the notifications. The
 * notification the user opens is followed (subscribed): it counts as read from then on.
 */
public class FyiController {
    private final PushHandler m_handler;
    private volatile boolean m_open;

    public FyiController(PushHandler handler) {
        m_handler = handler;
    }

    public boolean isOpen() {
        return m_open;
    }

    public void close() {
        m_open = false;
    }

    /**
     * Follows the opened notification and marks it read.
     */
    public void subscribe(FYINotification notification) {
        if (notification == null) {
            return;
        }
        m_open = true;
        if (m_handler != null) {
            m_handler.markRead(notification);
        } else {
            notification.setRead(true);
        }
    }
}
