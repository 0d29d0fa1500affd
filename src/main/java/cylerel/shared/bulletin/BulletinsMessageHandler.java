package cylerel.shared.bulletin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseActivity;
import messages.Bulletin;
import observer.BulletinObserver;

/**
 * Holds the bulletins received from the server, in arrival order, and moves through them (one is
 * current). A bulletin with a known id replaces the earlier one. The observer (the bulletin
 * screen) and the current screen's fragments hear each change on the UI thread.
 */
public class BulletinsMessageHandler {

    /** Moves through the received bulletins. */
    public enum Action {
        NEXT,
        PREVIOUS
    }

    /**
     * What the handler needs of the app: the current activity and posting to the UI thread.
     */
    public interface Host {
        Activity activity();

        void post(Runnable runnable);
    }

    private final Host m_host;
    private final List<Bulletin> m_bulletins = new ArrayList<>();
    private final Set<Integer> m_readIds = new HashSet<>();
    private int m_current = -1;
    private BulletinObserver m_observer;

    public BulletinsMessageHandler(Host host) {
        m_host = host;
    }

    public void onBulletin(Bulletin bulletin) {
        synchronized (this) {
            int existing = indexOf(bulletin.id());
            if (existing >= 0) {
                m_bulletins.set(existing, bulletin);
            } else {
                m_bulletins.add(bulletin);
            }
            if (m_current < 0) {
                m_current = 0;
            }
        }
        m_host.post(this::notifyUpdated);
    }

    private void notifyUpdated() {
        BulletinObserver observer = m_observer;
        if (observer != null) {
            observer.updateFromBulletinHandler(currentBulletin());
        }
        notifyFragments();
    }

    /** Tells the current screen's fragments of the bulletins held (the notification screen counts them on its tab). */
    private void notifyFragments() {
        Activity activity = m_host.activity();
        if (activity instanceof BaseActivity) {
            for (ActivityFeatures fragment : ((BaseActivity<?>) activity).featureFragments()) {
                fragment.onBulletinsUpdated(this);
            }
        }
    }

    private int indexOf(int id) {
        for (int i = 0; i < m_bulletins.size(); i++) {
            if (m_bulletins.get(i).id() == id) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int count() {
        return m_bulletins.size();
    }

    public synchronized boolean hasBulletins() {
        return !m_bulletins.isEmpty();
    }

    public synchronized int currentIndex() {
        return m_current;
    }

    public synchronized Bulletin currentBulletin() {
        return m_current >= 0 && m_current < m_bulletins.size() ? m_bulletins.get(m_current) : null;
    }

    public synchronized boolean hasNext() {
        return m_current + 1 < m_bulletins.size();
    }

    public synchronized boolean hasPrevious() {
        return m_current > 0;
    }

    /**
     * Moves to the next or previous bulletin, when there is one, and shows it to the observer.
     */
    public void navigate(Action action) {
        synchronized (this) {
            if (action == Action.NEXT && hasNext()) {
                m_current++;
            } else if (action == Action.PREVIOUS && hasPrevious()) {
                m_current--;
            } else {
                return;
            }
        }
        BulletinObserver observer = m_observer;
        if (observer != null) {
            observer.updateFromBulletinHandler(currentBulletin());
        }
    }

    /**
     * Makes the bulletin of that id current (when known) and returns the current bulletin.
     */
    public synchronized Bulletin selectById(int id) {
        int index = indexOf(id);
        if (index >= 0) {
            m_current = index;
        }
        return currentBulletin();
    }

    /**
     * Makes the first unread bulletin current (with unreadFirst), else the first one.
     */
    public synchronized Bulletin selectDefault(boolean unreadFirst) {
        if (m_bulletins.isEmpty()) {
            m_current = -1;
            return null;
        }
        m_current = 0;
        if (unreadFirst) {
            for (int i = 0; i < m_bulletins.size(); i++) {
                if (!m_readIds.contains(m_bulletins.get(i).id())) {
                    m_current = i;
                    break;
                }
            }
        }
        return currentBulletin();
    }

    public synchronized void markAsRead(Bulletin bulletin) {
        if (bulletin != null) {
            m_readIds.add(bulletin.id());
        }
    }

    public synchronized int unreadCount() {
        int unread = 0;
        for (Bulletin b : m_bulletins) {
            if (!m_readIds.contains(b.id())) {
                unread++;
            }
        }
        return unread;
    }

    /** The bulletin screen showing (null: gone); as it opens, the screen's fragments hear of the bulletins held. */
    public void setObserver(BulletinObserver observer) {
        m_observer = observer;
        if (observer != null) {
            m_host.post(this::notifyFragments);
        }
    }
}
