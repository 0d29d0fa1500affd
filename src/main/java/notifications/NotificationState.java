package notifications;

/**
 * What the user has seen of the header notifications: whether the newest TWS push message was
 * opened.
 */
public class NotificationState {
    private static final NotificationState s_instance = new NotificationState();

    private volatile boolean m_twsPushSeen = true;

    public static NotificationState getInstance() {
        return s_instance;
    }

    public boolean twsPushSeen() {
        return m_twsPushSeen;
    }
}
