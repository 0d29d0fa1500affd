package cylerel.activity.contractdetails4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import cylerel.activity.contractdetails2.ContractDetailsScreen;
import cylerel.activity.contractdetails4.section.ContractDetails4MarginSectionFragment;
import cylerel.app.R;

/** The new contract details screen shows the contract's margin requirements as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class ContractDetails4MarginTest extends ContractDetailsScreen {

    private static double value(View section, int id) {
        return Double.parseDouble(((TextView) section.findViewById(id)).getText().toString().replace(",", ""));
    }

    @Test
    public void stockMarginShowsRegTLongAndShortValues() throws Exception {
        Fragment section = show(ContractDetailsActivity4.class, "265598@NASDAQ").getSupportFragmentManager().findFragmentById(R.id.cd4_margin_section);
        assertTrue(section instanceof ContractDetails4MarginSectionFragment);
        View view = section.getView();
        FromStart.waitFor("AAPL's margin values", () ->
                view.getVisibility() == View.VISIBLE
                        && ((TextView) view.findViewById(R.id.short_maintenance_value)).getText().length() > 0);
        // stand-in server: initial 50% both sides, maintenance 25% long / 30% short of the last price
        double initLong = value(view, R.id.long_initial_value);
        double maintLong = value(view, R.id.long_maintenance_value);
        double maintShort = value(view, R.id.short_maintenance_value);
        assertEquals(initLong, value(view, R.id.short_initial_value), 0.001);
        assertEquals(initLong / 2, maintLong, 0.02);
        assertEquals(maintLong * 1.2, maintShort, 0.02);
        assertTrue(initLong > 50);
    }
}
