/*
 * Each test stores a bond record in the portfolio store with its callable, puttable and
 * convertible flags given as "1" or "0" strings. It then opens the contract details screen on that
 * conid through the base class, which has logged in as demo, and takes the "bond_features"
 * section. The record is handed to the section, and the test checks the texts under its view and
 * the visibility of its none label.
 */
package cylerel.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.contract.ConidExchange;
import control.Control;
import control.Record;
import fields.FieldIds;

/** A bond's contract details list its true feature flags; a bond without any says "None". */
@RunWith(RobolectricTestRunner.class)
public class BondFeaturesSectionTest extends ContractDetailsScreen {

    /**
     * The record has to be filled before show, because the screen opens on the same conid and
     * reads the same store.
     */
    private BondFeaturesSectionWrapper open(String conidEx, String callable, String puttable, String convertible) {
        Record bond = Control.getInstance().getPortfolioStoreLazy().getOrCreateRecord(new ConidExchange(conidEx), null, null);
        bond.setValue(FieldIds.SEC_TYPE, "BOND");
        bond.setValue(FieldIds.BOND_CALLABLE, callable);
        bond.setValue(FieldIds.BOND_PUTTABLE, puttable);
        bond.setValue(FieldIds.BOND_CONVERTIBLE, convertible);
        ContractDetailsActivity2 details = show(ContractDetailsActivity2.class, conidEx);
        // Runs the main-looper tasks posted during setup before the section is looked up.
        ShadowLooper.idleMainLooper();
        BondFeaturesSectionWrapper features = (BondFeaturesSectionWrapper) details.getSection("bond_features");
        assertNotNull(features);
        // Hands the seeded record straight to the section so its view follows the flags set above.
        features.onRecordChanged(bond);
        return features;
    }

    @Test
    public void trueFlagsAreListed() {
        // Callable and convertible are "1" and puttable is "0", so exactly two labels are
        // expected, in this order.
        BondFeaturesSectionWrapper features = open("555002@SMART", "1", "0", "1");
        List<String> shown = shownTexts(features.getView());
        assertEquals("[Callable, Convertible]", shown.toString());
        assertEquals(View.GONE, features.noneLabel.getVisibility());
    }

    @Test
    public void bondWithoutFeaturesSaysNone() {
        // With every flag "0", only the none label is expected to show.
        BondFeaturesSectionWrapper features = open("555003@SMART", "0", "0", "0");
        assertEquals(View.VISIBLE, features.noneLabel.getVisibility());
        assertEquals("None", ((TextView) features.noneLabel).getText().toString());
        assertEquals("[]", shownTexts(features.getView()).toString());
    }
}
