package cylerel.activity.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.connection.connect.ConnectMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.login.AccountSession;
import conid.ConidKey;
import control.ContractInfo;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.persistent.UserPersistentStorage;
import login.LoginCredentials;
import quotes.QuotesPage;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/**
 * The quotes screen's subscription: the user's stored watchlists become its pages, and the current
 * page's contracts stream their quotes from the stand-in broker server.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotesSubscriptionTest {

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
        // Market data requests go out through the session's portfolio store (made at login in the app).
        control.Control.getInstance().getPortfolioStoreLazy();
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

    private static void save(List<PersistentWatchlist> pages) throws InterruptedException {
        CountDownLatch saved = new CountDownLatch(1);
        UserPersistentStorage.getInstance().saveQuotePages(pages, false, saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void watchlistPageStreamsItsQuotesFromTheServer() throws Exception {
        save(Collections.singletonList(new PersistentWatchlist("Tech", QuotePageType.WATCHLIST,
                Arrays.asList(new ConidKey("265598@NASDAQ"), new ConidKey("272093@NASDAQ")))));

        QuotesSubscription quotes = new QuotesSubscription(new BaseSubscription.SubscriptionKey("quotes"), null);
        QuotesPage page = quotes.pageTracker().currentPage();
        assertEquals("Tech", page.title());
        quotes.subscribeQuotes();

        ConidKey aapl = page.rows().get(0);
        await(() -> aapl.record() != null && aapl.record().symbol() != null && ((control.Record) aapl.record()).lastPrice() != null);
        ContractInfo record = aapl.record();
        assertEquals("AAPL", record.symbol());
        // the stand-in's price ticks around the contract's 189.50
        assertEquals(189.50, Double.parseDouble(((control.Record) record).lastPrice()), 10.0);
        assertEquals("MSFT", page.rows().get(1).record().symbol());
    }
}
