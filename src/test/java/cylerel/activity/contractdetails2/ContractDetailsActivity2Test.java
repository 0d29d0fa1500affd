package cylerel.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.connection.connect.ConnectMode;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.login.AccountSession;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import login.LoginCredentials;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** The contract details screen streams its contract's quote from the stand-in broker server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContractDetailsActivity2Test {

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
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "demo123", null, false), ConnectMode.FRESH);
        await(() -> session.isLoggedIn() || session.loginError() != null);
        assertNull(session.loginError());
        assertTrue(session.isLoggedIn());
        UserPersistentStorage.initStorage("demo", app);
    }

    @After
    public void tearDown() throws Exception {
        AccountSession.getInstance().logout();
        server.close();
        System.clearProperty("cylerel.server");
        UserPersistentStorage.resetInstance();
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
    public void quotePanelShowsTheStreamedRecord() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class)
                .putExtra(ContractDetailsActivity2.EXTRA_CONID_EXCHANGE, "265598@NASDAQ");
        ActivityController<ContractDetailsActivity2> controller = Robolectric.buildActivity(ContractDetailsActivity2.class, intent);
        ContractDetailsActivity2 activity = controller.setup().get();
        ContractDetailsActivity2.ContractInfoPanel panel = activity.infoPanel();

        await(() -> !"-".contentEquals(panel.lastText()) && panel.symbolText().length() > 0);
        assertEquals("AAPL", panel.symbolText().toString());
        // the stand-in server streams AAPL around 189.50
        assertEquals(189.50, Double.parseDouble(panel.lastText().toString()), 5.0);
        controller.pause();
    }

    @Test
    public void screenWithoutAContractCloses() {
        ContractDetailsActivity2 activity = Robolectric.buildActivity(ContractDetailsActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
