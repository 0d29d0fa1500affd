package cylerel.activity.quotes;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.ServerSession;
import conid.ConidKey;
import control.ContractInfo;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.persistent.UserPersistentStorage;
import quotes.QuotesPage;
import stubs.broker.StubBrokerServer;

/**
 * The quotes screen's subscription: the user's stored watchlists become its pages, and the current
 * page's contracts stream their quotes from the stand-in broker server.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotesSubscriptionTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.loginWithUserStorage("demo", "demo123");
        // Market data requests go out through the session's portfolio store (made at login in the app).
        control.Control.getInstance().getPortfolioStoreLazy();
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stopWithUserStorage(server);
    }

    private static void save(List<PersistentWatchlist> pages) throws InterruptedException {
        CountDownLatch saved = new CountDownLatch(1);
        UserPersistentStorage.getInstance().saveQuotePages(pages, false, saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void watchlistPageStreamsItsQuotesFromTheServer() throws Exception {
        // a quotes screen left by an earlier test may still write its own pages back: the page is saved until the new
        // subscription reads it
        QuotesSubscription quotes = app.login.FromStart.waitFor("the saved page read by the quotes subscription", () -> {
            save(Collections.singletonList(new PersistentWatchlist("Tech", QuotePageType.WATCHLIST,
                    Arrays.asList(new ConidKey("265598@NASDAQ"), new ConidKey("272093@NASDAQ")))));
            QuotesSubscription made = new QuotesSubscription(new BaseSubscription.SubscriptionKey("quotes"), null);
            return made.pageTracker().currentPage() != null ? made : null;
        });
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
