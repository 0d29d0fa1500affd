package cylerel.shared.fyi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import feature.fyi.lib.model.FYINotification;
import push.PushHandler;
import session.FyiNotificationListener;

/**
 * Counts the unread FYI messages of a paid login's push handler, for the notification badges.
 * Observers hear each change of the count.
 */
public final class FyiUnreadCounterMgr implements FyiNotificationListener {

    public interface Observer {
        void onUnreadCountChanged(int count);
    }

    public static final FyiUnreadCounterMgr INSTANCE = new FyiUnreadCounterMgr();

    private final List<Observer> m_observers = new CopyOnWriteArrayList<>();
    private volatile PushHandler m_handler;
    private volatile int m_count;

    private FyiUnreadCounterMgr() {
    }

    /**
     * Sets the badge count to 0 (the user has seen the notifications).
     */
    public static void resetBadge() {
        INSTANCE.setCount(0);
    }

    /**
     * True while a paid login's push handler is counted.
     */
    public boolean isActive() {
        return m_handler != null;
    }

    /**
     * The paid login's push handler, or null.
     */
    public PushHandler getHandler() {
        return m_handler;
    }

    public int getCount() {
        return m_count;
    }

    public void addObserver(Observer observer) {
        m_observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        m_observers.remove(observer);
    }

    /**
     * Starts counting the messages of the handler of a paid login, and has it load the user's
     * messages from the server.
     */
    public void onPaidLogin(PushHandler handler) {
        resetState(m_handler);
        m_handler = handler;
        handler.addListener(this);
        setCount(handler.unreadCount());
        handler.requestMessages();
    }

    /**
     * Stops counting (logout): the count goes back to 0.
     */
    public void resetState(PushHandler handler) {
        if (handler != null) {
            handler.removeListener(this);
        }
        if (handler == m_handler) {
            m_handler = null;
        }
        setCount(0);
    }

    private void setCount(int count) {
        if (count != m_count) {
            m_count = count;
            for (Observer o : m_observers) {
                o.onUnreadCountChanged(count);
            }
        }
    }

    private void recount() {
        PushHandler handler = m_handler;
        setCount(handler != null ? handler.unreadCount() : 0);
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onLoaded(List msgs) {
        recount();
    }

    @Override
    public void onCleared() {
        setCount(0);
    }

    @Override
    public void onReceived(FYINotification msg, List msgs) {
        recount();
    }

    @Override
    public void onRemoved(List ids) {
        recount();
    }
}
