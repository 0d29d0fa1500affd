package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.connection.connect.ConnectMode;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.login.AccountSession;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.fyi.FyiUnreadCounterMgr;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import feature.fyi.lib.model.FYINotification;
import login.LoginCredentials;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** A paid login loads the user's FYI messages from the server; reading one marks it read there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FyiServerTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = StubBrokerServer.start(0, StubBrokerServer.defaultData());
        System.setProperty("cylerel.server", "127.0.0.1:" + server.port());
        Application app = RuntimeEnvironment.getApplication();
        BaseTwsPlatform.init(app);
        PersistentConfig.instance = null;
        PersistentConfig.initialize(app);
        PersistentConfig.instance.setUseSsl(false);
        PersistentConfig.instance.putBoolean("FORCE_SHOW_SSL", true);
        ResourceStrings.init(app);
        ContextPersistentStorage.initialize(app);
        ClientIdentity.setInstance(new AndroidClientIdentity(app));
        AccountSession.init();
    }

    @After
    public void tearDown() throws Exception {
        AccountSession.getInstance().logout();
        server.close();
        System.clearProperty("cylerel.server");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theUsersFyiIsShownUnreadAndStaysReadOnceRead() throws Exception {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "demo123", null, false), ConnectMode.FRESH);
        await(() -> session.isLoggedIn() || session.loginError() != null);
        assertTrue("login: " + session.loginError(), session.isLoggedIn());

        // what BaseClient.onPaidLoginFyi does with the session's handler
        PushHandler handler = new PushHandler(10, 5);
        handler.setEnabled(true);
        FyiUnreadCounterMgr.INSTANCE.onPaidLogin(handler);
        await(() -> !handler.getMessages().isEmpty());
        FYINotification fyi = handler.getMessages().get(0);
        assertEquals("Welcome to paper trading", fyi.getTitle());
        assertFalse(fyi.isRead());
        assertEquals(1, FyiUnreadCounterMgr.INSTANCE.getCount());

        handler.markRead(fyi);
        assertEquals(0, FyiUnreadCounterMgr.INSTANCE.getCount());

        handler.onLoaded(new java.util.ArrayList<>());
        handler.requestMessages();
        await(() -> !handler.getMessages().isEmpty());
        assertTrue(handler.getMessages().get(0).isRead());
        assertEquals(0, FyiUnreadCounterMgr.INSTANCE.getCount());
        FyiUnreadCounterMgr.INSTANCE.resetState(handler);
    }
}
