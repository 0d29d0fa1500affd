/*
 * Records the load progress and mirrors the unread count into FyiBadges. Full loads and received
 * lists are recounted, a lone received message adds one, a clear zeroes the badge, and removals
 * ask the handler for its own count.
 */
package cylerel.shared.intro;

import android.util.Log;

import java.util.List;

import cylerel.shared.app.FyiBadges;
import feature.fyi.lib.model.FYINotification;
import push.PushHandler;
import session.FyiNotificationListener;

/**
 * The main listener of the session's FYI push handler: keeps the FYI badge (FyiBadges) at the
 * number of unread messages as the list loads, grows and shrinks.
 */
public class IntroListener implements FyiNotificationListener {

    public volatile int m_progress;
    private final PushHandler m_handler;

    public IntroListener(PushHandler handler) {
        m_handler = handler;
    }

    /**
     * Counts entries that are FYINotification and not read; other objects count for nothing and a
     * null list gives 0. For example, [unread, read, String] gives 1.
     */
    public static int unread(List msgs) {
        int unread = 0;
        if (msgs != null) {
            for (Object o : msgs) {
                if (o instanceof FYINotification && !((FYINotification) o).isRead()) {
                    unread++;
                }
            }
        }
        return unread;
    }

    @Override
    public void onProgress(int percent) {
        m_progress = percent;
    }

    @Override
    public void onLoaded(List msgs) {
        m_progress = 100;
        FyiBadges.setCount(unread(msgs));
    }

    @Override
    public void onCleared() {
        FyiBadges.setCount(0);
    }

    @Override
    public void onReceived(FYINotification msg, List msgs) {
        if (msgs != null) {
            FyiBadges.setCount(unread(msgs));
        } else if (msg != null && !msg.isRead()) {
            FyiBadges.add(1);
        }
        Log.d("aTws", "IntroListener: FYI received, badge=" + FyiBadges.count());
    }

    @Override
    public void onRemoved(List ids) {
        // A null id list leaves the badge as it is.
        if (ids != null) {
            FyiBadges.setCount(m_handler.unreadCount());
        }
    }
}
