/*
 * Drives one order's whole life through Control against a StubBrokerServer that is started before
 * each test and stopped after it. Each test logs in, sends an OrderDetails through
 * requestOrderFill and polls a Result callback until it holds either an order id or a failure
 * reason. The first test then watches the order arrive in a LiveOrdersStorage, resends it with its
 * perm id set to change the limit, subscribes again to see the new price, and cancels it. The
 * second test sends a limit order with no limit price and expects a failure with no id.
 */
package orders;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import com.connection.connect.ConnectMode;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.AccountSession;
import app.login.ServerSession;
import control.Control;
import filter.SymbolFilter;
import login.LoginCredentials;
import stubs.broker.StubBrokerServer;

/**
 * An order placed through the app's order code (OrderDetails -> OrderSubmitMessage -> Control), seen in
 * the live orders (LiveOrdersStorage), modified and cancelled, against the stand-in broker server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
    }

    /**
     * Waits until the session is logged in or has a login error, so a refused login ends the wait
     * too; the assertions then report which of the two happened.
     */
    private static void login() throws InterruptedException {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "demo123", null, false), ConnectMode.FRESH);
        await(() -> session.isLoggedIn() || session.loginError() != null);
        assertNull(session.loginError());
        org.junit.Assert.assertTrue("not logged in", session.isLoggedIn());
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stop(server);
    }

    /** An order as the ticket hands it on: account, contract, side, quantity, type, limit price, time in force. */
    private static OrderDetails order(char side, double qty, String type, Double limit, String tif) {
        // The type string fills two argument positions. Every order is for account DU100001 and
        // contract 265598@SMART, and the side is set afterwards through setTradeSide.
        OrderDetails d = new OrderDetails("DU100001", null, null, qty, null, type, limit, null, null, null, null,
                tif, null, null, null, Boolean.FALSE, null, type, "265598@SMART", null, null, null, null, null, false);
        d.setTradeSide(side);
        return d;
    }

    /**
     * Keeps the first result in AtomicReferences so that a value set by the callback is visible to
     * the test thread's polling. Warnings, parent id and status are dropped.
     */
    private static final class Result implements OrderSubmitCallback {
        final AtomicReference<Long> orderId = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();

        @Override
        public void onOrderResult(Map warnings, Long id, Long parentOrderId, String status) {
            orderId.set(id);
        }

        @Override
        public void onFail(String reason) {
            failure.set(reason);
        }

        /**
         * Becomes true when either an id or a failure has arrived, so a refused order ends the
         * wait just as a placed one does.
         */
        boolean done() {
            return orderId.get() != null || failure.get() != null;
        }
    }

    @Test
    public void placedOrderShowsInLiveOrdersModifiesAndCancels() throws Exception {
        login();
        Result placed = new Result();
        Control.getInstance().requestOrderFill(order('B', 10, "LMT", 1.25, "GTC"), placed);
        await(placed::done);
        assertNull(placed.failure.get());
        Long id = placed.orderId.get();
        assertNotNull(id);

        LiveOrdersStorage live = new LiveOrdersStorage("DU100001");
        // The storage is passed as its own listener, so the records it receives fill its own map,
        // which the next await polls.
        live.subscribeByFilter("DU100001", null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live);
        await(() -> live.getRecord(id) != null);
        OrderRecord2 row = (OrderRecord2) live.getRecord(id);
        // On failure, the message lists the ids that did arrive.
        assertNotNull("order " + id + " not in " + live.getRecordMap().keySet(), row);
        assertEquals(Character.valueOf('B'), row.getSide());
        assertEquals(10.0, row.getSize().doubleValue(), 1e-9);
        assertEquals("LMT", row.getOrderType());
        assertEquals("GTC", row.getTimeInForce());

        // modify: the same order id with a new limit price
        OrderDetails change = order('B', 10, "LMT", 1.5, "GTC");
        // Reusing the placed order's id as the perm id turns the second fill request into a
        // modify; the assertion below checks that the server answers with the same id.
        change.setPermId(id);
        Result modified = new Result();
        Control.getInstance().requestOrderFill(change, modified);
        await(modified::done);
        assertNull(modified.failure.get());
        assertEquals(id, modified.orderId.get());
        // Subscribes again so that the storage receives the order's current fields, then waits
        // until the limit reads 1.5.
        live.subscribeByFilter("DU100001", null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live);
        await(() -> Double.valueOf(1.5).equals(limitOf(live, id)));
        assertEquals(Double.valueOf(1.5), limitOf(live, id));

        Result cancelled = new Result();
        Control.getInstance().requestOrderCancel(new CancelOrderData(id, "DU100001"), cancelled);
        await(cancelled::done);
        assertNull(cancelled.failure.get());
        assertEquals(id, cancelled.orderId.get());
    }

    /**
     * Returns null while the row is absent, so the await predicate stays false instead of
     * throwing.
     */
    private static Object limitOf(LiveOrdersStorage live, Long id) {
        OrderRecord2 row = (OrderRecord2) live.getRecord(id);
        return row == null ? null : fields.AccountFields.LIMIT_PRICE.getValue(row.getSource());
    }

    @Test
    public void orderWithoutItsLimitPriceIsRefusedByTheServer() throws Exception {
        login();
        Result placed = new Result();
        // An LMT sell of 5 DAY with a null limit price; the server refuses it, so only failure is
        // set.
        Control.getInstance().requestOrderFill(order('S', 5, "LMT", null, "DAY"), placed);
        await(placed::done);
        assertNull(placed.orderId.get());
        assertNotNull(placed.failure.get());
    }
}
