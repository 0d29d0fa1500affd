/*
 * Drives a PushHandler directly, without a server, by feeding it notifications by hand. It checks
 * list order and size limit, the enabled gate, the unread count that FyiUnreadCounterMgr derives
 * from the handler, the badge count after removals and the reset of a user. The counter manager
 * and FyiSettings are process-wide, so the test that attaches to them undoes it in finally.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cylerel.shared.app.FyiBadges;
import cylerel.shared.fyi.FyiUnreadCounterMgr;
import cylerel.shared.intro.IntroListener;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FyiType;
import fyi.FyiSettings;

/** The FYI push handler keeps the newest messages and the unread counter follows it. */
public class PushHandlerTest {

    private static FYINotification fyi(String id) {
        // Each notification built here is unread (last argument false), with the id repeated in
        // its title and body.
        return new FYINotification(id, FyiType.GENERAL, "t" + id, "<p>" + id + "</p>", 0, false);
    }

    @Test
    public void keepsTheNewestMessagesUpToTheLimit() {
        PushHandler handler = new PushHandler(2, 5);
        handler.setEnabled(true);
        handler.onReceived(fyi("1"));
        handler.onReceived(fyi("2"));
        handler.onReceived(fyi("3"));
        List<FYINotification> messages = handler.getMessages();
        // With a limit of 2, the third arrival pushes out the oldest. Messages are kept newest
        // first, so "1" is gone and the list reads 3, 2.
        assertEquals(2, messages.size());
        assertEquals("3", messages.get(0).getId());
        assertEquals("2", messages.get(1).getId());
    }

    @Test
    public void dropsMessagesWhileDisabled() {
        PushHandler handler = new PushHandler(10, 5);
        handler.onReceived(fyi("1"));
        // setEnabled was never called, so the handler is still disabled and the message is
        // dropped.
        assertTrue(handler.getMessages().isEmpty());
    }

    @Test
    public void unreadCountFollowsAPaidLoginAndResetsOnLogout() {
        PushHandler handler = new PushHandler(10, 5);
        handler.setEnabled(true);
        handler.onLoaded(new ArrayList<>(Arrays.asList(fyi("1"), fyi("2"))));
        FyiUnreadCounterMgr.INSTANCE.onPaidLogin(handler);
        try {
            assertTrue(FyiSettings.instance().isEnabled());
            assertEquals(2, FyiUnreadCounterMgr.INSTANCE.getCount());
            handler.onReceived(fyi("3"));
            // After onPaidLogin the counter follows this handler: 2 loaded unread plus 1 received
            // makes 3, and marking one read brings it back to 2.
            assertEquals(3, FyiUnreadCounterMgr.INSTANCE.getCount());
            handler.markRead(handler.getMessages().get(0));
            assertEquals(2, FyiUnreadCounterMgr.INSTANCE.getCount());
        } finally {
            // Detaches the counter even when an assertion fails, so the singleton does not carry
            // this handler into other tests.
            FyiUnreadCounterMgr.INSTANCE.resetState(handler);
        }
        assertEquals(0, FyiUnreadCounterMgr.INSTANCE.getCount());
        assertFalse(FyiSettings.instance().isEnabled());
    }

    @Test
    public void fyiBadgeKeepsTheUnreadWhenReadMessagesAreRemoved() {
        PushHandler handler = new PushHandler(10, 5);
        handler.setListener(new IntroListener(handler));
        FyiBadges.reset("U1");
        FYINotification read = fyi("2");
        read.setRead(true);
        handler.onLoaded(new ArrayList<>(Arrays.asList(fyi("1"), read)));
        assertEquals(1, FyiBadges.count());
        handler.remove(Arrays.asList("2"));
        // Only the unread "1" counts toward the badge, so removing the already read "2" leaves the
        // count at 1.
        assertEquals(1, FyiBadges.count());
    }

    @Test
    public void resetUserForgetsMessagesAndPushId() {
        PushHandler handler = new PushHandler(10, 5);
        handler.setEnabled(true);
        handler.setPushId("abc");
        handler.onReceived(fyi("1"));
        handler.resetUser();
        assertTrue(handler.getMessages().isEmpty());
        assertFalse(handler.hasPushId());
    }
}
