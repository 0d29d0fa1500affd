/*
 * Opens ContractDetailsActivity2 after the base class has logged in as demo. One test waits for
 * the session to stream the contract's quote into the info panel. The other starts the screen with
 * no contract at all and expects it to finish itself during setup.
 */
package cylerel.activity.contractdetails2;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The contract details screen streams its contract's quote from the stand-in broker server. */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsActivity2Test extends ContractDetailsScreen {

    @Test
    public void quotePanelShowsTheStreamedRecord() throws Exception {
        ContractDetailsActivity2 activity = show(ContractDetailsActivity2.class, "265598@NASDAQ");
        ContractDetailsActivity2.ContractInfoPanel panel = activity.infoPanel();

        // Polls until the last price leaves its "-" placeholder and a symbol is shown, so the
        // asserts below do not read the initial values.
        await(() -> !"-".contentEquals(panel.lastText()) && panel.symbolText().length() > 0);
        assertEquals("AAPL", panel.symbolText().toString());
        // the stand-in server streams AAPL around 189.50
        assertEquals(189.50, Double.parseDouble(panel.lastText().toString()), 5.0);
    }

    @Test
    public void screenWithoutAContractCloses() {
        // Unlike the base class's open, this intent carries no EXTRA_CONID_EXCHANGE extra.
        ContractDetailsActivity2 activity = Robolectric.buildActivity(ContractDetailsActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
