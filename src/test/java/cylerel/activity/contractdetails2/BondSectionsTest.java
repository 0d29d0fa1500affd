package cylerel.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.contract.ConidExchange;
import app.login.ServerSession;
import control.Control;
import control.Record;
import cylerel.activity.contractdetails.BondDataField;
import cylerel.app.R;
import fields.FieldIds;
import stubs.broker.StubBrokerServer;

/** A bond's contract details show its general and description sections; "show more" extends the general one. */
@RunWith(RobolectricTestRunner.class)
public class BondSectionsTest {

    private StubBrokerServer server;
    private ActivityController<ContractDetailsActivity2> controller;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.loginWithUserStorage("demo", "demo123");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause();
        }
        ServerSession.stopWithUserStorage(server);
    }

    /** The texts of the section's shown rows. */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && view.getId() == View.NO_ID) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void generalSectionShowsMoreOnDemand() {
        Record bond = Control.getInstance().getPortfolioStoreLazy().getOrCreateRecord(new ConidExchange("555001@SMART"), null, null);
        bond.setValue(FieldIds.SEC_TYPE, "BOND");
        bond.setValue(FieldIds.BOND_ISSUER, "Acme Corp");
        bond.setValue(FieldIds.BOND_COUPON, "4.25");
        bond.setValue(FieldIds.BOND_MATURITY, "20301115");
        bond.setValue(FieldIds.BOND_RATINGS, "AA");
        controller = ContractDetailsScreen.open(ContractDetailsActivity2.class, "555001@SMART");
        ContractDetailsActivity2 activity = controller.get();
        ShadowLooper.idleMainLooper();

        BondGeneralSection general = (BondGeneralSection) activity.getSection("bond_general");
        assertNotNull(general);
        assertNotNull(activity.getSection("bond_description"));
        general.updateFromRecord(bond);
        List<String> reduced = shownTexts(general.getView());
        assertTrue(reduced.toString(), reduced.contains("4.25") && reduced.contains("20301115") && !reduced.contains("AA"));

        general.getView().findViewById(R.id.show_more_btn).performClick();
        List<String> extended = shownTexts(general.getView());
        assertTrue(extended.toString(), extended.contains("AA"));
        assertEquals(BondDataField.createFlagsList(BondDataField.GENERAL_EXTENDED).size(), general.getFlags().size());
    }
}
