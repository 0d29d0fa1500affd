/*
 * Tests ImpactOptionChainSubscription in two ways. One test builds it directly to check the
 * leg-selection rules without any server. The other opens ImpactOptionChainActivity for AAPL after
 * logging in to a broker server started through ServerSession. login starts that server, applies
 * the demo credentials with a fresh connect, and waits until the session is either logged in or
 * reports an error. tearDown stops the server only if a test started one. openChain returns the
 * screen's subscription once the first page of the default expiration holds 11 rows.
 */
package cylerel.impact.options;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.connection.connect.ConnectMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contract.ConidExchange;
import app.login.AccountSession;
import app.login.ServerSession;
import cylerel.shared.activity.base.BaseSubscription;
import login.LoginCredentials;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;

/** The option chain's rules: leg picking, and the strikes of the picked expiration on each side (stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class ImpactOptionChainSubscriptionTest {

    private StubBrokerServer server;

    @Before
    public void setUp() {
        // Initialized with the Robolectric application before every test, including the one that
        // never logs in.
        ResourceStrings.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            // The server is null in tests that never called login, such as the leg-picking test.
            ServerSession.stop(server);
        }
    }

    private void login() throws Exception {
        server = ServerSession.start();
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "demo123", null, false), ConnectMode.FRESH);
        // Waiting for either outcome ends the wait early on a failed login, and the assertion
        // below then shows the error.
        await(() -> session.isLoggedIn() || session.loginError() != null);
        assertTrue("login error: " + session.loginError(), session.isLoggedIn());
    }

    /**
     * Builds a key of the form conid@SMART; for example, 3 gives "3@SMART".
     */
    private static ConidExchange leg(int conid) {
        return new ConidExchange(conid + "@SMART");
    }

    @Test
    public void legPicksStopAtSixAndAPickedLegTogglesOff() {
        // Built directly with a plain key and no screen or login; only the selection methods are
        // used on it.
        ImpactOptionChainSubscription chain = new ImpactOptionChainSubscription(
                new BaseSubscription.SubscriptionKey("chain"), "265598@NASDAQ", null, null, null);
        chain.setMode(ImpactOptionChainSubscription.Mode.SELL);
        // Seven toggles on unpicked legs: legs 1 to 6 are picked, and leg 7 is refused because six
        // is the limit.
        for (int conid = 1; conid <= 7; conid++) {
            chain.toggleContractSelection(leg(conid));
        }
        assertEquals(6, chain.getSelectedContracts().size());
        assertNull(chain.getSelectedContract(leg(7)));
        // A picked leg takes the mode set before it was picked (SELL here) and starts with a count
        // of 1.
        ImpactOptionChainSubscription.ContractSelection first = chain.getSelectedContract(leg(1));
        assertEquals(ImpactOptionChainSubscription.Mode.SELL, first.getMode());
        assertEquals(1, first.getCount());

        // Toggling a picked leg removes it, which leaves five picked legs, so leg 7 now fits as
        // the sixth.
        chain.toggleContractSelection(leg(3));
        assertFalse(chain.getSelectedContracts().containsKey(leg(3)));
        chain.toggleContractSelection(leg(7));
        assertTrue(chain.getSelectedContracts().containsKey(leg(7)));
    }

    /** The AAPL chain screen, once its default expiration's strikes are in. */
    private ImpactOptionChainSubscription openChain() throws Exception {
        login();
        android.content.Intent intent = ImpactOptionChainActivity.createIntent(RuntimeEnvironment.getApplication(), "265598@NASDAQ", "AAPL");
        ImpactOptionChainActivity screen = org.robolectric.Robolectric.buildActivity(ImpactOptionChainActivity.class, intent).setup().get();
        ImpactOptionChainSubscription chain = screen.fragment().getSubscription();
        // Waits until the strikes have arrived, since the page fills after the server answers.
        await(() -> chain.pageTracker().currentPage().rows().size() == 11);
        return chain;
    }

    @Test
    public void theChainScreenShowsTheUnderlyingsStrikes() throws Exception {
        ImpactOptionChainSubscription chain = openChain();

        assertEquals(6, chain.getExpirations().size());
        assertTrue(chain.getSelectedExpiration().isRegular());
        assertEquals("USD", chain.getCurrency());
        // AAPL closes at 189.50: strikes 177.5 .. 202.5 by 2.5, a call at each, no put at the top one
        assertEquals(11, chain.pageTracker().currentPage().rows().size());
        // The calls at strikes 177.5, 180, 182.5, 185, 187.5 and 190 are the six contracts up to
        // 190.0.
        assertEquals(6, chain.countContractsUpToStrike(190.0));
        chain.setSide(ImpactOptionChainSubscription.Side.PUT);
        // On the put side the top strike has no put, so the page shows 11 - 1 = 10 rows.
        assertEquals(10, chain.pageTracker().currentPage().rows().size());
    }
}
