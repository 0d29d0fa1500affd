package portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.connection.connect.ConnectMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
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
import control.Control;
import control.Record;
import cylerel.activity.selectcontract.ResultCallback;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import fields.FieldIds;
import login.LoginCredentials;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** The selected account's positions and their P&L from the stand-in server (35=AP). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PortfolioPositionsTest {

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
        assertTrue("login: " + session.loginError(), session.isLoggedIn());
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

    private static double num(Record r, int field) {
        return Double.parseDouble(r.getString(field));
    }

    @Test
    public void positionsComeWithTheirProfitAndLoss() throws Exception {
        Control control = Control.getInstance();
        UPortfolio portfolio = control.getOrCreatePortfolio(control.getSelectedAccount(), UPortfolioType.COMMON);
        AtomicReference<List<Record>> loaded = new AtomicReference<>();
        portfolio.requestPositions(new ResultCallback<List<Record>>() {
            @Override public void onResult(List<Record> result) {
                loaded.set(result);
            }
        });
        await(() -> loaded.get() != null);
        assertNotNull(loaded.get());

        Map<String, Record> bySymbol = new HashMap<>();
        for (Record r : portfolio.getPositions()) {
            bySymbol.put(new PortfolioPosition(r, null).getSymbol(), r);
        }
        assertEquals(bySymbol.keySet().toString(), 2, bySymbol.size());
        Record aapl = bySymbol.get("AAPL");
        Record ibm = bySymbol.get("IBM");
        assertEquals(100d, num(aapl, FieldIds.POSITION), 0d);
        // unrealized P&L = (last - average cost) x position, as the server prices it now
        assertEquals((num(aapl, FieldIds.LAST_PRICE) - 150d) * 100, Double.parseDouble(aapl.getUnrealizedPnl()), 0.01);
        assertEquals((num(ibm, FieldIds.LAST_PRICE) - 180d) * -20, Double.parseDouble(ibm.getUnrealizedPnl()), 0.01);

        assertTrue(PortfolioPositionUtils.isShortPosition(ibm));
        assertFalse(PortfolioPositionUtils.isShortPosition(aapl));
        assertTrue(PortfolioPositionUtils.isPosition(265598));
        assertFalse(PortfolioPositionUtils.isPosition(272093));
    }
}
