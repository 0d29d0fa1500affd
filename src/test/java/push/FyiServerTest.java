package push;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.AccountSession;
import app.login.ServerSession;
import cylerel.shared.fyi.FyiUnreadCounterMgr;
import feature.fyi.lib.model.FYINotification;
import stubs.broker.StubBrokerServer;

/** A paid login loads the user's FYI messages from the server; reading one marks it read there. */
@RunWith(RobolectricTestRunner.class)
public class FyiServerTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stop(server);
    }

    @Test
    public void theUsersFyiIsShownUnreadAndStaysReadOnceRead() throws Exception {
        AccountSession session = ServerSession.login("demo", "demo123");

        // the session subscribes the user's FYIs at login (the server allows them) through its push handler
        await(() -> session.getPushHandler() != null && !session.getPushHandler().getMessages().isEmpty()
                && FyiUnreadCounterMgr.INSTANCE.getHandler() == session.getPushHandler());
        PushHandler handler = session.getPushHandler();
        await(() -> !handler.getMessages().isEmpty());
        FYINotification fyi = handler.getMessages().get(0);
        assertEquals("Welcome to paper trading", fyi.getTitle());
        assertFalse(fyi.isRead());
        assertEquals(1, FyiUnreadCounterMgr.INSTANCE.getCount());

        handler.markRead(fyi);
        assertEquals(0, FyiUnreadCounterMgr.INSTANCE.getCount());

        // asked again (the read mark goes to the server on its own message, which may still be on its way)
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            handler.onLoaded(new java.util.ArrayList<>());
            handler.requestMessages();
            await(() -> !handler.getMessages().isEmpty());
            if (handler.getMessages().get(0).isRead()) {
                break;
            }
        }
        assertTrue(handler.getMessages().get(0).isRead());
        assertEquals(0, FyiUnreadCounterMgr.INSTANCE.getCount());
        FyiUnreadCounterMgr.INSTANCE.resetState(handler);
    }
}
