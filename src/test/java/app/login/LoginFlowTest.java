package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.connection.connect.ConnectMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import account.Account;
import account.AllocationDataHolder;
import control.Control;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import login.LoginCredentials;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/**
 * A login through the app's session (AccountSession.applyLogin -> connect -> Control.login) against
 * the stand-in broker server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginFlowTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = StubBrokerServer.start(0, StubBrokerServer.defaultData());
        System.setProperty("cylerel.server", "127.0.0.1:" + server.port());
        Application app = RuntimeEnvironment.getApplication();
        BaseTwsPlatform.init(app);
        PersistentConfig.instance = null;
        PersistentConfig.initialize(app);
        // the stand-in server is plain TCP: an emulator's debug settings turn SSL off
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
    public void demoLogsInAndSeesItsAccountsAndIsRemembered() throws Exception {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "demo123", null, false), ConnectMode.FRESH);
        await(() -> session.isLoggedIn() || session.loginError() != null);

        assertTrue("login error: " + session.loginError(), session.isLoggedIn());
        List<String> ids = new ArrayList<>();
        for (Account a : AllocationDataHolder.accounts()) {
            ids.add(a.getId());
        }
        assertTrue(ids.toString(), ids.contains("DU100001") && ids.contains("DU100002"));
        assertEquals("demo", PersistentConfig.instance.getUname());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("trader", "secret42", null, false), ConnectMode.FRESH);
        await(() -> session.isLoggedIn() || session.loginError() != null);
        assertTrue("login error: " + session.loginError(), session.isLoggedIn());

        session.logout();
        await(() -> !session.isLoggedIn());
        assertFalse(session.isLoggedIn());
        assertFalse(session.hasExistingLogin());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersText() throws Exception {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "wrong", null, false), ConnectMode.FRESH);
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertFalse(session.isLoggedIn());
        assertNotNull(session.loginError());
        assertEquals(session.loginError(), ShadowToast.getTextOfLatestToast());
    }
}
