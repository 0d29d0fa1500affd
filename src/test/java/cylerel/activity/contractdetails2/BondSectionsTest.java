/*
 * Stores a bond record with issuer, coupon, maturity and ratings, opens the contract details
 * screen on it, and checks that both bond sections exist. The general section is first updated
 * from the record in its reduced form, which shows coupon and maturity but not ratings. Its
 * show-more button then switches it to the extended field set.
 */
package cylerel.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.contract.ConidExchange;
import control.Control;
import control.Record;
import cylerel.activity.contractdetails.BondDataField;
import cylerel.app.R;
import fields.FieldIds;

/** A bond's contract details show its general and description sections; "show more" extends the general one. */
@RunWith(RobolectricTestRunner.class)
public class BondSectionsTest extends ContractDetailsScreen {

    @Test
    public void generalSectionShowsMoreOnDemand() {
        // The conid is kept separate from other bond tests so each works on a record of its own.
        Record bond = Control.getInstance().getPortfolioStoreLazy().getOrCreateRecord(new ConidExchange("555001@SMART"), null, null);
        bond.setValue(FieldIds.SEC_TYPE, "BOND");
        bond.setValue(FieldIds.BOND_ISSUER, "Acme Corp");
        bond.setValue(FieldIds.BOND_COUPON, "4.25");
        // Maturity is a yyyymmdd string, and the reduced view is expected to show it unchanged.
        bond.setValue(FieldIds.BOND_MATURITY, "20301115");
        bond.setValue(FieldIds.BOND_RATINGS, "AA");
        ContractDetailsActivity2 activity = show(ContractDetailsActivity2.class, "555001@SMART");
        ShadowLooper.idleMainLooper();

        BondGeneralSection general = (BondGeneralSection) activity.getSection("bond_general");
        assertNotNull(general);
        assertNotNull(activity.getSection("bond_description"));
        // Pushes the stored values into the section directly rather than waiting for an update
        // from the session.
        general.updateFromRecord(bond);
        List<String> reduced = shownTexts(general.getView());
        // AA is the ratings value, so its absence shows that the reduced layout leaves ratings
        // out.
        assertTrue(reduced.toString(), reduced.contains("4.25") && reduced.contains("20301115") && !reduced.contains("AA"));

        general.getView().findViewById(R.id.show_more_btn).performClick();
        List<String> extended = shownTexts(general.getView());
        assertTrue(extended.toString(), extended.contains("AA"));
        // After the tap, the section's flags match the GENERAL_EXTENDED set field for field in
        // number.
        assertEquals(BondDataField.createFlagsList(BondDataField.GENERAL_EXTENDED).size(), general.getFlags().size());
    }
}
