/*
 * Checks that TradesDataModel, after loadTrades, lists a fill made before the load and then
 * appends a later fill as it arrives. Each test logs in through ServerSession against a
 * StubBrokerServer. The model is an anonymous subclass that runs UI posts inline, collects
 * showError messages into errors and listener events into events, so assertions can read them
 * right after await. tearDown unsubscribes the model and then stops the server.
 */
package amc.datamodel.trades;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.ServerSession;
import control.Control;
import dc.TradeDetails;
import fields.AccountFields;
import fields.FieldSet;
import messages.BaseRequest;
import stubs.broker.StubBrokerServer;

/** The trades list of the selected account from the stand-in broker server (35=t). */
@RunWith(RobolectricTestRunner.class)
public class TradesDataModelTest {

    private StubBrokerServer server;
    private final List<String> errors = new ArrayList<>();
    private final List<Object> events = new ArrayList<>();

    /**
     * postToUiThread runs the task on the calling thread, so list changes and listener events are
     * already visible to the test when await returns, with no looper to drive.
     */
    private final TradesDataModel model = new TradesDataModel() {
        @Override public void postToUiThread(Runnable r) {
            r.run();
        }

        @Override public void showError(String msg) {
            errors.add(msg);
        }

        @Override public FieldSet getContract() {
            return FieldSet.EMPTY;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.login("demo", "demo123");
        model.setListener(events::add);
    }

    @After
    public void tearDown() throws Exception {
        // The model is unsubscribed while the session is still up, and the server is stopped last.
        model.unsubscribeTrades();
        ServerSession.stop(server);
    }

    /** A market order of the selected account, which the stand-in fills at once (one trade). */
    private void buy(int conid, int quantity) {
        // The order is built field by field after prepare(), and the account is read from
        // Control's selected account, so setUp's login must have run first.
        BaseRequest order = new BaseRequest("d");
        order.prepare();
        order.add(AccountFields.ACCOUNT.of(Control.getInstance().getSelectedAccount().getId()));
        order.add(AccountFields.CONID.of(conid));
        order.add(AccountFields.SIDE.of("B"));
        order.add(AccountFields.sizeTag.of(quantity));
        order.add(AccountFields.ORDER_TYPE.of("MKT"));
        Control.getInstance().sendMessage(order, null);
    }

    private TradeDetails trade(int index) {
        return (TradeDetails) model.getTradeList().get(index);
    }

    @Test
    public void loadsTheAccountsTradesThenAddsNewFillsAsTheyCome() throws Exception {
        buy(265598, 10);
        // The pause gives the server time to fill the first order before loadTrades, so that fill
        // comes with the initial load rather than as an update.
        Thread.sleep(300);

        model.loadTrades(null);
        await(model::isLoaded);

        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(1, model.getTradeList().size());
        assertEquals("AAPL", trade(0).getSymbol());
        assertEquals(Character.valueOf('B'), trade(0).getSide());
        assertEquals(10d, Double.parseDouble(trade(0).getSize()), 0d);
        assertTrue(events.contains(TradesDataModel.TradesUpdateEvents.UPDATE));

        // This order is placed after loading, so it can only reach the list through the live
        // trades subscription; await polls until the size is 2, and the new trade is expected
        // after the first.
        buy(272093, 5);
        await(() -> model.getTradeList().size() == 2);
        assertEquals("AAPL", trade(0).getSymbol());
        assertEquals("MSFT", trade(1).getSymbol());
    }
}
