package push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.listeners.StatusListener;
import disclaimers.DisclaimerItem;
import disclaimers.DisclaimerKey;
import disclaimers.DisclaimerListener;
import feature.fyi.lib.model.FYINotification;
import session.FyiNotificationListener;

/**
 * The session's FYI push messages: keeps the latest messages (at most maxNotifications, newest
 * first), the push id the server knows this device by, and tells its listeners about changes.
 * While disabled, received messages are dropped.
 */
public class PushHandler {
    /** Push id meaning "no push registration". */
    public static final String NO_PUSH_ID = "-1";

    private final int m_maxNotifications;
    private final int m_handlerLimit;
    private final List<FYINotification> m_messages = new ArrayList<>();
    private final List<FyiNotificationListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile boolean m_enabled;
    private volatile String m_pushId = NO_PUSH_ID;
    private volatile FyiNotificationListener m_listener;
    private final List<DisclaimerItem> m_disclaimers = new ArrayList<>();
    private final java.util.Map<String, String> m_extendedHtml = new java.util.HashMap<>();

    /**
     * handlerLimit caps how many listeners may be added.
     */
    public PushHandler(int maxNotifications, int handlerLimit) {
        m_maxNotifications = Math.max(1, maxNotifications);
        m_handlerLimit = Math.max(1, handlerLimit);
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public String getPushId() {
        return m_pushId;
    }

    /**
     * The id the push service registered this device under; "-1" when there is none.
     */
    public void setPushId(String pushId) {
        m_pushId = pushId != null ? pushId : NO_PUSH_ID;
    }

    public boolean hasPushId() {
        return !NO_PUSH_ID.equals(m_pushId);
    }

    /**
     * The main listener (the intro / badge logic); replaced on each login.
     */
    public void setListener(FyiNotificationListener listener) {
        m_listener = listener;
    }

    public void addListener(FyiNotificationListener listener) {
        if (listener != null && !m_listeners.contains(listener) && m_listeners.size() < m_handlerLimit) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(FyiNotificationListener listener) {
        m_listeners.remove(listener);
    }

    public List<FYINotification> getMessages() {
        synchronized (m_messages) {
            return Collections.unmodifiableList(new ArrayList<>(m_messages));
        }
    }

    public int unreadCount() {
        int count = 0;
        for (FYINotification n : getMessages()) {
            if (!n.isRead()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces the messages with a loaded list (newest first).
     */
    public void onLoaded(List<FYINotification> messages) {
        synchronized (m_messages) {
            m_messages.clear();
            for (FYINotification n : messages) {
                if (m_messages.size() >= m_maxNotifications) {
                    break;
                }
                m_messages.add(n);
            }
        }
        List msgs = getMessages();
        for (FyiNotificationListener l : listeners()) {
            l.onLoaded(msgs);
        }
    }

    /**
     * Adds a received message at the top, dropping the oldest past the limit; ignored while
     * disabled.
     */
    public void onReceived(FYINotification message) {
        if (!m_enabled || message == null) {
            return;
        }
        synchronized (m_messages) {
            m_messages.add(0, message);
            while (m_messages.size() > m_maxNotifications) {
                m_messages.remove(m_messages.size() - 1);
            }
        }
        List msgs = getMessages();
        for (FyiNotificationListener l : listeners()) {
            l.onReceived(message, msgs);
        }
    }

    public void remove(List<String> ids) {
        synchronized (m_messages) {
            m_messages.removeIf(n -> ids.contains(n.getId()));
        }
        for (FyiNotificationListener l : listeners()) {
            l.onRemoved(ids);
        }
    }

    /**
     * Forgets the user's messages and push id (logout).
     */
    public void resetUser() {
        synchronized (m_messages) {
            m_messages.clear();
        }
        m_pushId = NO_PUSH_ID;
        for (FyiNotificationListener l : listeners()) {
            l.onCleared();
        }
    }

    /**
     * The disclaimers the server sent for this user.
     */
    public void setDisclaimers(List<DisclaimerItem> disclaimers) {
        synchronized (m_disclaimers) {
            m_disclaimers.clear();
            m_disclaimers.addAll(disclaimers);
        }
    }

    /**
     * Hands the disclaimers to the listener.
     */
    public void loadDisclaimers(DisclaimerListener listener) {
        List<DisclaimerItem> copy;
        synchronized (m_disclaimers) {
            copy = new ArrayList<>(m_disclaimers);
        }
        listener.onProgress(100);
        listener.onLoaded(copy.size(), copy);
    }

    /**
     * Fetches the disclaimer of that key (it counts as read from then on); the listener hears
     * progress 100 when done, or a message when no such disclaimer is known.
     */
    public void fetchDisclaimer(DisclaimerKey key, StatusListener listener) {
        DisclaimerItem found = null;
        synchronized (m_disclaimers) {
            for (DisclaimerItem d : m_disclaimers) {
                if (d.getKey().equals(key)) {
                    found = d;
                    break;
                }
            }
        }
        if (found == null) {
            listener.onMessage("Unknown disclaimer " + key);
            return;
        }
        found.setRead(true);
        listener.onProgress(100);
    }

    /**
     * The longer text of a notification, as the server sent it.
     */
    public void setExtendedHtml(String fyiId, String html) {
        synchronized (m_extendedHtml) {
            m_extendedHtml.put(fyiId, html);
        }
    }

    /**
     * Puts the extended text of the notification into it; the listener hears progress 100 when
     * done, or a message when the server sent none.
     */
    public void fetchExtendedHtml(FYINotification message, StatusListener listener) {
        String html;
        synchronized (m_extendedHtml) {
            html = m_extendedHtml.get(message.getId());
        }
        if (html == null || html.isEmpty()) {
            listener.onMessage("No extended text for " + message.getId());
            return;
        }
        message.setExtendedHtml(html);
        listener.onProgress(100);
    }

    /**
     * Asks the server for the user's FYI messages (35=u); its reply replaces the messages (onLoaded).
     */
    public void requestMessages() {
        sendFyiRequest(null);
    }

    /**
     * The FYI request (35=u), with KEY = the id of a message the user read (the server marks it
     * read). The reply lists the user's messages, newest last: KEY (id), TEXT (title), ORDER_TIME
     * (ms), STATUS (1 = read); an end marker with only STATUS follows.
     */
    private void sendFyiRequest(String readId) {
        messages.BaseRequest request = new messages.BaseRequest("u");
        request.prepare();
        if (readId != null) {
            request.add(fields.AccountFields.KEY.of(readId));
        }
        control.Control.getInstance().sendMessage(request, new commands.Command() {
            private volatile boolean m_done;

            @Override
            public void onMessage(messages.AccountMessage message) {
                messages.AccountMessageBody body = message.getBody();
                List<String> ids = body.getValueList(fields.AccountFields.KEY.getTag());
                if (ids.isEmpty() && !body.getValueList(fields.AccountFields.STATUS.getTag()).isEmpty()) {
                    m_done = true;
                    return;
                }
                List<String> titles = body.getValueList(fields.AccountFields.TEXT.getTag());
                List<String> times = body.getValueList(fields.AccountFields.ORDER_TIME.getTag());
                List<String> read = body.getValueList(fields.AccountFields.STATUS.getTag());
                List<FYINotification> loaded = new ArrayList<>();
                for (int i = 0; i < ids.size(); i++) {
                    String title = i < titles.size() ? titles.get(i) : "";
                    long time = i < times.size() ? parseLong(times.get(i)) : 0L;
                    boolean isRead = i < read.size() && "1".equals(read.get(i));
                    loaded.add(0, new FYINotification(ids.get(i), feature.fyi.lib.model.FyiType.GENERAL, title, title, time, isRead));
                }
                onLoaded(loaded);
            }

            @Override
            public void onError(String error) {
                m_done = true;
                utils.LogUtils.logError("PushHandler: FYI request failed: " + error);
            }

            @Override
            public boolean isFinished() {
                return m_done;
            }
        });
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Marks the message read, tells the server and the listeners (the unread count changes).
     */
    public void markRead(FYINotification message) {
        if (message == null) {
            return;
        }
        message.setRead(true);
        sendFyiRequest(message.getId());
        List msgs = getMessages();
        for (FyiNotificationListener l : listeners()) {
            l.onLoaded(msgs);
        }
    }

    private List<FyiNotificationListener> listeners() {
        List<FyiNotificationListener> all = new ArrayList<>(m_listeners);
        FyiNotificationListener main = m_listener;
        if (main != null && !all.contains(main)) {
            all.add(0, main);
        }
        return all;
    }
}
