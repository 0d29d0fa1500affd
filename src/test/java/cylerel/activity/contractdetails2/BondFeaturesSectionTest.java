package cylerel.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import cylerel.app.R;
import fields.FieldIds;
import stubs.broker.StubBrokerServer;

/** A bond's contract details list its true feature flags; a bond without any says "None". */
@RunWith(RobolectricTestRunner.class)
public class BondFeaturesSectionTest {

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

    /** The labels of the feature rows shown (text views without an id: the rows' labels and values). */
    private static List<String> shownFeatures(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && view.getId() == View.NO_ID && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownFeatures(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private BondFeaturesSectionWrapper open(String conidEx, String callable, String puttable, String convertible) {
        Record bond = Control.getInstance().getPortfolioStoreLazy().getOrCreateRecord(new ConidExchange(conidEx), null, null);
        bond.setValue(FieldIds.SEC_TYPE, "BOND");
        bond.setValue(FieldIds.BOND_CALLABLE, callable);
        bond.setValue(FieldIds.BOND_PUTTABLE, puttable);
        bond.setValue(FieldIds.BOND_CONVERTIBLE, convertible);
        controller = ContractDetailsScreen.open(ContractDetailsActivity2.class, conidEx);
        ShadowLooper.idleMainLooper();
        BondFeaturesSectionWrapper features = (BondFeaturesSectionWrapper) controller.get().getSection("bond_features");
        assertNotNull(features);
        features.onRecordChanged(bond);
        return features;
    }

    @Test
    public void trueFlagsAreListed() {
        BondFeaturesSectionWrapper features = open("555002@SMART", "1", "0", "1");
        List<String> shown = shownFeatures(features.getView());
        assertEquals("[Callable, Convertible]", shown.toString());
        assertEquals(View.GONE, features.noneLabel.getVisibility());
    }

    @Test
    public void bondWithoutFeaturesSaysNone() {
        BondFeaturesSectionWrapper features = open("555003@SMART", "0", "0", "0");
        assertEquals(View.VISIBLE, features.noneLabel.getVisibility());
        assertEquals("None", ((TextView) features.noneLabel).getText().toString());
        assertEquals("[]", shownFeatures(features.getView()).toString());
    }
}
