package cylerel.impact.search.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.connection.connect.ConnectMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.login.AccountSession;
import contractdetails.ContractDetailsData;
import cylerel.activity.quotes.QuotesPredefinedFragment;
import cylerel.app.R;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import login.LoginCredentials;
import quotes.QuotesRow;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;
import utils.QuotesAdapter;

/**
 * The stock screener's results screen: its scan (35=SC) goes to the stand-in broker server, the
 * contracts it finds are listed most active first, and a picked one is handed back as the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerInstrumentsActivityTest {

    private StubBrokerServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubBrokerServer.start(0, StubBrokerServer.defaultData());
        System.setProperty("cylerel.server", "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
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
        assertTrue("login error: " + session.loginError(), session.isLoggedIn());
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

    private static QuotesPredefinedFragment resultList(ScannerInstrumentsActivity screen) {
        ScannerInstrumentsFragment fragment = screen.fragment();
        return fragment == null ? null
                : (QuotesPredefinedFragment) fragment.getChildFragmentManager().findFragmentById(R.id.contract_list_fragment_frame);
    }

    @Test
    public void stockScanResultsReachTheScreenAndAPickIsReturned() throws Exception {
        Intent intent = ScannerInstrumentsActivity.createStartIntent(app, ScannerType.STOCKS, new ArrayList<>(), false, false);
        ScannerInstrumentsActivity screen = Robolectric.buildActivity(ScannerInstrumentsActivity.class, intent).setup().get();

        await(() -> resultList(screen) != null && resultList(screen).getCurrentAdapter() != null);
        QuotesPredefinedFragment list = resultList(screen);
        assertNotNull("no results listed", list);
        QuotesAdapter adapter = list.getCurrentAdapter();
        List<String> shown = adapter.rows().stream().map(r -> r.conidKey().conidEx()).collect(Collectors.toList());
        // the stocks of the server, MSFT first (an order and a position: the most active), no FX or future
        assertEquals(4, shown.size());
        assertEquals("272093@NASDAQ", shown.get(0));
        assertTrue(shown.contains("265598@NASDAQ") && shown.contains("76792991@NASDAQ") && shown.contains("8314@NYSE"));

        QuotesRow first = adapter.rows().get(0);
        list.contractRowClicked(first, adapter, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        Intent result = org.robolectric.Shadows.shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(screen).getResultCode());
        ContractDetailsData picked = ScannerInstrumentsActivity.getResult(result);
        assertEquals("272093@NASDAQ", picked.conidKey().conidEx());
    }
}
