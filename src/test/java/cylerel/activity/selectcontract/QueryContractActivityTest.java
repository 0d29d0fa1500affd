/*
 * Checks the non-impact contract search screen against a stub broker server, logged in as demo
 * with per-user storage. Its suggestion pager must have three tabs. A contract stored in recent
 * searches must appear as the only row of the recents list. Clicking that row must return it in
 * the screen's result intent under the conidExchange extra. setUp starts the server, logs in and
 * fetches the portfolio store before each test, and tearDown stops the server together with user
 * storage.
 */
package cylerel.activity.selectcontract;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.contract.ConidExchange;
import app.login.ServerSession;
import cylerel.activity.quotes.QuotesPredefinedFragment;
import cylerel.app.R;
import cylerel.impact.search.RecentSearches;
import quotes.QuotesRow;
import stubs.broker.StubBrokerServer;
import utils.QuotesAdapter;

/**
 * The non-impact contract search screen: its suggestions (the recents tab and a most-active tab per
 * scanner type), and a recent contract picked there is handed on as a contract picked from a search is.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryContractActivityTest {

    private StubBrokerServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        app = RuntimeEnvironment.getApplication();
        ServerSession.loginWithUserStorage("demo", "demo123");
        control.Control.getInstance().getPortfolioStoreLazy();
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stopWithUserStorage(server);
    }

    /**
     * Returns the QuotesPredefinedFragment in the contract list frame of the first
     * QuoteListContainerFragment found, or null while no such container is attached; the await in
     * the second test polls through that null.
     */
    private static QuotesPredefinedFragment recentsList(QueryContractActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuoteListContainerFragment) {
                return (QuotesPredefinedFragment) f.getChildFragmentManager().findFragmentById(R.id.contract_list_fragment_frame);
            }
        }
        return null;
    }

    @Test
    public void searchScreenShowsTheSuggestionTabs() {
        QueryContractActivity screen = Robolectric.buildActivity(QueryContractActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ViewPager2 pager = screen.findViewById(R.id.instrumentSuggestionsViewPager);
        assertNotNull(pager.getAdapter());
        // recents/lists, stocks, ETFs
        assertEquals(3, pager.getAdapter().getItemCount());
    }

    @Test
    public void aPickedRecentContractIsHandedOnAsASearchedOne() throws Exception {
        // Stores AAPL on NASDAQ (265598@NASDAQ) in recent searches before the screen opens, so the
        // recents tab starts with exactly that one row.
        RecentSearches.Factory.create(app, null).add("AAPL", new ConidExchange("265598@NASDAQ"));
        // visible() also makes the activity's window visible, beyond the lifecycle steps that
        // setup() runs.
        QueryContractActivity screen = Robolectric.buildActivity(QueryContractActivity.class).setup().visible().get();

        // Polls until the recents fragment exists and has an adapter, since both appear only some
        // time after the screen starts.
        await(() -> recentsList(screen) != null && recentsList(screen).getCurrentAdapter() != null);
        QuotesPredefinedFragment list = recentsList(screen);
        assertNotNull("recents not listed", list);
        QuotesAdapter adapter = list.getCurrentAdapter();
        assertEquals(1, adapter.rows().size());
        QuotesRow row = adapter.rows().get(0);
        assertEquals("265598@NASDAQ", row.conidKey().conidEx());
        // the row's record gets its symbol from the server's quotes
        await(() -> row.record() != null && row.record().symbol() != null);

        // Clicks row 0 through the fragment rather than through a view, then idles the main looper
        // so posted work setting the result has run.
        list.contractRowClicked(row, adapter, 0);
        ShadowLooper.idleMainLooper();
        // the screen's result names the picked contract, as a contract picked from the search results does
        assertEquals("265598@NASDAQ", Shadows.shadowOf(screen).getResultIntent().getStringExtra("cylerel.activity.conidExchange"));
    }
}
