package cylerel.activity.quotes;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import control.Record;
import cylerel.activity.main.RootContainerActivity;
import quotes.QuotesRow;
import stubs.broker.StubBrokerServer;

/**
 * From the start: trader logs in (the login syncs the watchlists the server stores for the user) and opens the
 * watchlist page, whose table's rows stream the server's quotes.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        server = FromStart.server();
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
    }

    @Test
    public void watchlistPageStreamsTheServersQuotes() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("trader", "secret42"), AppServices.getRouter().quotesFragment());
        // stubs/server/data.txt: watchlist trader $Favorites,272093@NASDAQ,8314@NYSE
        FromStart.waitForText(screen, "Favorites");
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        Record msft = FromStart.waitFor("MSFT's quote in the page's first row", () -> {
            QuotesRow row = page.getCurrentAdapter() != null && !page.getCurrentAdapter().rows().isEmpty() ? page.getCurrentAdapter().rows().get(0) : null;
            return row != null && row.quoteRecord() != null && row.quoteRecord().lastPrice() != null ? row.quoteRecord() : null;
        });
        assertEquals("MSFT", msft.symbol());
        // the server's price moves around data.txt's 410.20
        assertEquals(410.20, Double.parseDouble(msft.lastPrice()), 40.0);
        assertEquals(2, page.getCurrentAdapter().rows().size());
    }
}
