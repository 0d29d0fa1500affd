package cylerel.impact.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.contract.ConidExchange;
import cylerel.shared.activity.base.BaseSubscription;
import strings.ResourceStrings;

/** The option chain's leg picking: up to six legs, each starting with the current mode and a count of one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImpactOptionChainSubscriptionTest {

    private static ConidExchange leg(int conid) {
        return new ConidExchange(conid + "@SMART");
    }

    @Before
    public void setUp() {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void legPicksStopAtSixAndAPickedLegTogglesOff() {
        ImpactOptionChainSubscription chain = new ImpactOptionChainSubscription(
                new BaseSubscription.SubscriptionKey("chain"), "265598@NASDAQ", null, null, null);
        chain.setMode(ImpactOptionChainSubscription.Mode.SELL);
        for (int conid = 1; conid <= 7; conid++) {
            chain.toggleContractSelection(leg(conid));
        }
        assertEquals(6, chain.getSelectedContracts().size());
        assertNull(chain.getSelectedContract(leg(7)));
        ImpactOptionChainSubscription.ContractSelection first = chain.getSelectedContract(leg(1));
        assertEquals(ImpactOptionChainSubscription.Mode.SELL, first.getMode());
        assertEquals(1, first.getCount());

        chain.toggleContractSelection(leg(3));
        assertFalse(chain.getSelectedContracts().containsKey(leg(3)));
        chain.toggleContractSelection(leg(7));
        assertTrue(chain.getSelectedContracts().containsKey(leg(7)));
    }
}
