/*
 * Logs a demo user in to a local broker server, loads the selected account's common portfolio
 * positions through an asynchronous callback, and checks each position's size, unrealized P&L and
 * short flag against values recomputed from the record's own last price. setUp must run first,
 * because the portfolio request needs the session that ServerSession.login opens; tearDown stops
 * that server after each test.
 */
package portfolio;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.ServerSession;
import control.Control;
import control.Record;
import cylerel.activity.selectcontract.ResultCallback;
import fields.FieldIds;
import stubs.broker.StubBrokerServer;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

/** The selected account's positions and their P&L from the stand-in server (35=AP). */
@RunWith(RobolectricTestRunner.class)
public class PortfolioPositionsTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.login("demo", "demo123");
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stop(server);
    }

    private static double num(Record r, int field) {
        // Record fields arrive as text. Parsing them here lets the P&L checks do arithmetic, and
        // the test fails if a field's text is not a number.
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
        // The callback may run on another thread, so the test waits until the callback has stored
        // a list. The AtomicReference makes that hand-off visible to this thread.
        await(() -> loaded.get() != null);
        assertNotNull(loaded.get());

        Map<String, Record> bySymbol = new HashMap<>();
        for (Record r : portfolio.getPositions()) {
            // Positions are keyed by the symbol PortfolioPosition reads from the record. A
            // duplicate symbol would overwrite an entry and shrink the map, which the size check
            // below catches.
            bySymbol.put(new PortfolioPosition(r, null).getSymbol(), r);
        }
        assertEquals(bySymbol.keySet().toString(), 2, bySymbol.size());
        Record aapl = bySymbol.get("AAPL");
        Record ibm = bySymbol.get("IBM");
        assertEquals(100d, num(aapl, FieldIds.POSITION), 0d);
        // unrealized P&L = (last - average cost) x position, as the server prices it now
        assertEquals((num(aapl, FieldIds.LAST_PRICE) - 150d) * 100, Double.parseDouble(aapl.getUnrealizedPnl()), 0.01);
        // IBM is priced as a short of -20 at an average of 180. With a last price of 170, the
        // expected P&L is (170 - 180) x -20 = 200, a gain.
        assertEquals((num(ibm, FieldIds.LAST_PRICE) - 180d) * -20, Double.parseDouble(ibm.getUnrealizedPnl()), 0.01);

        assertTrue(PortfolioPositionUtils.isShortPosition(ibm));
        assertFalse(PortfolioPositionUtils.isShortPosition(aapl));
        assertTrue(PortfolioPositionUtils.isPosition(265598));
        assertFalse(PortfolioPositionUtils.isPosition(272093));
    }
}
