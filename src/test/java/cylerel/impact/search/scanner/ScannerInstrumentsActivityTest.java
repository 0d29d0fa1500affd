/*
 * Drives the stock scanner's results screen under Robolectric against a broker server that each
 * test starts and logs into. setUp starts the server, then logs in with user storage; tearDown
 * stops both, so every test begins with a fresh session. The test builds the screen from its start
 * intent and waits until the nested result list has an adapter. It then checks the listed contract
 * ids and their order, clicks the first row, and reads the result the screen finishes with.
 */
package cylerel.impact.search.scanner;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.login.ServerSession;
import contractdetails.ContractDetailsData;
import cylerel.activity.quotes.QuotesPredefinedFragment;
import cylerel.app.R;
import quotes.QuotesRow;
import stubs.broker.StubBrokerServer;
import utils.QuotesAdapter;

/**
 * The stock screener's results screen: its scan (35=SC) goes to the stand-in broker server, the
 * contracts it finds are listed most active first, and a picked one is handed back as the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerInstrumentsActivityTest {

    /**
     * Kept from ServerSession.start so that tearDown can stop the same server.
     */
    private StubBrokerServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        app = RuntimeEnvironment.getApplication();
        // The login has to come after start, because it talks to the server that start brought up.
        ServerSession.loginWithUserStorage("demo", "demo123");
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stopWithUserStorage(server);
    }

    /**
     * Reaches the list through the screen's fragment and that fragment's child manager. It returns
     * null while either is not there yet, which lets await keep polling instead of failing.
     */
    private static QuotesPredefinedFragment resultList(ScannerInstrumentsActivity screen) {
        ScannerInstrumentsFragment fragment = screen.fragment();
        return fragment == null ? null
                : (QuotesPredefinedFragment) fragment.getChildFragmentManager().findFragmentById(R.id.contract_list_fragment_frame);
    }

    @Test
    public void stockScanResultsReachTheScreenAndAPickIsReturned() throws Exception {
        Intent intent = ScannerInstrumentsActivity.createStartIntent(app, ScannerType.STOCKS, new ArrayList<>(), false, false);
        ScannerInstrumentsActivity screen = Robolectric.buildActivity(ScannerInstrumentsActivity.class, intent).setup().get();

        // The scan reply arrives asynchronously. Checking for the adapter as well as the fragment
        // keeps the next lines from reading a list that is not yet filled.
        await(() -> resultList(screen) != null && resultList(screen).getCurrentAdapter() != null);
        QuotesPredefinedFragment list = resultList(screen);
        assertNotNull("no results listed", list);
        QuotesAdapter adapter = list.getCurrentAdapter();
        // Rows are reduced to their conidEx text, such as "272093@NASDAQ", so that order and
        // membership can be compared as strings.
        List<String> shown = adapter.rows().stream().map(r -> r.conidKey().conidEx()).collect(Collectors.toList());
        // the stocks of the server, MSFT first (an order and a position: the most active), no FX or future
        assertEquals(4, shown.size());
        assertEquals("272093@NASDAQ", shown.get(0));
        // Only the first position is fixed; the other three are checked for membership, not order.
        assertTrue(shown.contains("265598@NASDAQ") && shown.contains("76792991@NASDAQ") && shown.contains("8314@NYSE"));

        QuotesRow first = adapter.rows().get(0);
        list.contractRowClicked(first, adapter, 0);
        // Runs the main-thread work the click posted, so the finish and its result are in place
        // before they are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        Intent result = org.robolectric.Shadows.shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(screen).getResultCode());
        // getResult reads the picked contract back from the result intent. It must be the first
        // row, the one that was clicked.
        ContractDetailsData picked = ScannerInstrumentsActivity.getResult(result);
        assertEquals("272093@NASDAQ", picked.conidKey().conidEx());
    }
}
