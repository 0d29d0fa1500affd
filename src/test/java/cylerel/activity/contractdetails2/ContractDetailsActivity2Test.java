package cylerel.activity.contractdetails2;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.login.ServerSession;
import stubs.broker.StubBrokerServer;

/** The contract details screen streams its contract's quote from the stand-in broker server. */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsActivity2Test {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.loginWithUserStorage("demo", "demo123");
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stopWithUserStorage(server);
    }

    @Test
    public void quotePanelShowsTheStreamedRecord() throws Exception {
        ActivityController<ContractDetailsActivity2> controller = ContractDetailsScreen.open(ContractDetailsActivity2.class, "265598@NASDAQ");
        ContractDetailsActivity2 activity = controller.get();
        ContractDetailsActivity2.ContractInfoPanel panel = activity.infoPanel();

        await(() -> !"-".contentEquals(panel.lastText()) && panel.symbolText().length() > 0);
        assertEquals("AAPL", panel.symbolText().toString());
        // the stand-in server streams AAPL around 189.50
        assertEquals(189.50, Double.parseDouble(panel.lastText().toString()), 5.0);
        controller.pause();
    }

    @Test
    public void screenWithoutAContractCloses() {
        ContractDetailsActivity2 activity = Robolectric.buildActivity(ContractDetailsActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
