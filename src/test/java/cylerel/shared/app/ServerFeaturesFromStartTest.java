package cylerel.shared.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;

/**
 * From the start: a feature the server switches on in the login's FEATURES is on for the session
 * (BaseTwsPlatform.isFeatureEnabled, e.g. the extended login progress); one it leaves off is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFeaturesFromStartTest extends FromStartServerTest {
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
