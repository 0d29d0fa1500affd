/*
 * Exercises Control.checkOrderAccount against a StubBrokerServer, logged in as trader before each
 * test, and OrderStore's snapshot handling without the server. check turns the callback into a
 * blocking call: either outcome stores an array in an AtomicReference, and await polls until it is
 * set. The second test feeds the same market data message to a store twice, paused and then
 * unpaused.
 */
package control;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.ServerSession;
import orders.OrderActionCallback;
import stubs.broker.StubBrokerServer;

/** The order ticket's account check (35=CM order.accountCheck) through Control.checkOrderAccount against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrderAccountCheckServerTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.login("trader", "secret42");
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stop(server);
    }

    /**
     * Returns {errorMessage, warningMessage, selectedAccount} from onMessages, or a one-element
     * array "failure: " plus the error from onFailure. Callers must therefore know the outcome
     * before indexing past 0.
     */
    private static String[] check(String conidEx) throws InterruptedException {
        AtomicReference<String[]> result = new AtomicReference<>();
        Control.getInstance().checkOrderAccount(conidEx, null, new OrderActionCallback() {
            @Override
            public void onMessages(String errorMessage, String warningMessage, String selectedAccount) {
                result.set(new String[]{errorMessage, warningMessage, selectedAccount});
            }

            @Override
            public void onFailure(String error) {
                result.set(new String[]{"failure: " + error});
            }
        });
        // The AtomicReference makes a result set on another thread visible to this polling thread.
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aContractInAnotherCurrencyThanTheDefaultAccountWarnsAndAnUnknownOneFails() throws Exception {
        String[] usd = check("265598@NASDAQ");
        assertNull(usd[0]);
        // The check picks U200001 as the account, and its warning names both USD and EUR.
        assertEquals("U200001", usd[2]);
        assertTrue(usd[1], usd[1].contains("USD") && usd[1].contains("EUR"));

        // An unknown conid goes to onFailure, so only element 0 exists.
        assertTrue(check("1@SMART")[0].startsWith("failure: No such contract"));
    }

    @Test
    public void aSnapshotAwaitedWhileTheStoresArePausedIsToldOnlyWithAnUpdatedRecord() {
        OrderStore store = new OrderStore();
        Record unit = store.getRecord("265598@SMART");
        AtomicReference<String> told = new AtomicReference<>();
        // The listener records the last price as a string, so told stays null until the store
        // calls it.
        store.prepareSnapshot(unit, r -> told.set(String.valueOf(r.getLastPrice())), UpdateIntervals.SNAPSHOT);
        // Builds a reply for the same conidex carrying a LAST of 190.50. Fields are separated by
        // SOH, and the value tag is VALUE_TAG_BASE plus the LAST field id.
        marketdata.MarketDataMessage reply = new marketdata.MarketDataMessage(new messages.AccountMessage(
                fields.AccountFields.CONIDEX.getTag() + "=265598@SMART" + fields.AccountFields.SOH
                        + (marketdata.MarketDataMessage.VALUE_TAG_BASE + fields.FieldIds.LAST) + "=190.50"));
        store.setPaused(true);
        store.onMarketData(reply);
        // A reply arriving while paused must not reach the waiting listener.
        assertNull("told while paused, with the last price " + told.get(), told.get());
        store.setPaused(false);
        // The same reply after unpausing is delivered, so told becomes "190.50".
        store.onMarketData(reply);
        assertEquals("190.50", told.get());
    }
}
