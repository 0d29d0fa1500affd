package notifications;

import pushmessages.PushMessageStore;

/**
 * What the user has seen of the header notifications: whether the newest TWS push message was
 * opened (the push messages' store keeps each message's unread mark).
 */
public class NotificationState {
    private static final NotificationState s_instance = new NotificationState();

    public static NotificationState getInstance() {
        return s_instance;
    }

    public boolean twsPushSeen() {
        return PushMessageStore.getInstance().latestUnreadIndex() != 0;
    }
}
