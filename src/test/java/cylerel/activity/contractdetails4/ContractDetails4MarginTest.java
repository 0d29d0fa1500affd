package cylerel.activity.contractdetails4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import control.Control;
import cylerel.app.R;
import cylerel.shared.persistent.UserPersistentStorage;

/**
 * From the start with the new contract details: the margin section shows the contract's margin as the server sends
 * it, for a stock (trader's MSFT: Reg T, long and short apart) and for a future (hedger's ES: one value for both
 * sides). The section's fields are asked although the watchlist already streams the contract.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDetails4MarginTest extends FromStartServerTest {

    @After
    public void settingOff() {
        newContractDetails(false);
    }

    private static void newContractDetails(boolean on) {
        UserPersistentStorage settings = Control.getInstance().getSettings();
        if (settings != null) {
            UserPersistentStorage.getPrefsOf(settings).putBoolean("NEW_CONTRACT_DETAILS", on);
        }
    }

    private static double value(View section, int id) {
        TextView view = section.findViewById(id);
        assertTrue(view.isShown());
        return Double.parseDouble(view.getText().toString().replace(",", ""));
    }

    /** The margin section of the screen once it shows its figures. */
    private static View marginSection(ContractDetailsActivity4 details) throws Exception {
        View section = details.getSupportFragmentManager().findFragmentById(R.id.cd4_margin_section).getView();
        return FromStart.waitFor("the margin figures", () -> section.isShown()
                && ((TextView) section.findViewById(R.id.short_maintenance_value)).getText().length() > 0 ? section : null);
    }

    @Test
    public void marginSectionShowsTheServersMarginOfAStockAndOfAFuture() throws Exception {
        ContractDetailsActivity4 msft = ContractDetails4TabsFromStartTest.openMsftFromTheWatchlist();
        View stock = marginSection(msft);
        // stand-in server: initial 50% both sides, maintenance 25% long / 30% short of the last price
        double initLong = value(stock, R.id.long_initial_value);
        double maintLong = value(stock, R.id.long_maintenance_value);
        assertEquals(initLong, value(stock, R.id.short_initial_value), 0.001);
        assertEquals(initLong / 2, maintLong, 0.02);
        assertEquals(maintLong * 1.2, value(stock, R.id.short_maintenance_value), 0.02);
        assertEquals(Double.parseDouble(msft.findRecord().lastPrice()) / 2, initLong, 5);

        newContractDetails(false);
        FromStart.stop(server);
        server = FromStart.server();
        // stubs/server/data.txt: watchlist hedger $Futures,495512557@CME (ES at 5210.25)
        View future = marginSection(ContractDetails4TabsFromStartTest.openFromTheWatchlist("hedger", "hedge55"));
        // initial 10%, maintenance 8% of the last price, the same long and short
        double init = value(future, R.id.long_initial_value);
        assertEquals(init, value(future, R.id.short_initial_value), 0.001);
        assertEquals(init * 0.8, value(future, R.id.long_maintenance_value), 0.5);
        assertEquals(value(future, R.id.long_maintenance_value), value(future, R.id.short_maintenance_value), 0.001);
        assertTrue(String.valueOf(init), init > 400 && init < 650);
    }
}
