package cylerel.shared.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import stubs.broker.StubBrokerServer;

/**
 * From the start: a feature the server switches on in the login's FEATURES is on for the session
 * (BaseTwsPlatform.isFeatureEnabled, e.g. the extended login progress); one it leaves off is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFeaturesFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        server = FromStart.server();
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
    }

    @Test
    public void aFeatureTheServerSwitchesOnIsOnForTheSession() throws Exception {
        server.switchOn(LoginProgressConfig.FEATURE_ID);
        FromStart.mainScreen();
        assertTrue(LoginProgressConfig.useExtendedProgress());
    }

    @Test
    public void aFeatureTheServerLeavesOffIsOff() throws Exception {
        FromStart.mainScreen();
        assertFalse(LoginProgressConfig.useExtendedProgress());
    }
}
