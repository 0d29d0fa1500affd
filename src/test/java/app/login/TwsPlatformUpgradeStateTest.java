package app.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cylerel.shared.app.BaseTwsPlatform.UpgradeState;

/** How a start relates to the previous one, from the build id stored by the last start. */
@RunWith(RobolectricTestRunner.class)
public class TwsPlatformUpgradeStateTest {

    @Test
    public void storedBuildIdDecidesTheUpgradeState() {
        assertEquals(UpgradeState.NEW_USER, TwsPlatform.computeUpgradeState(null, "build-2"));
        assertEquals(UpgradeState.NEW_USER, TwsPlatform.computeUpgradeState("", "build-2"));
        assertEquals(UpgradeState.NORMAL, TwsPlatform.computeUpgradeState("build-2", "build-2"));
        assertEquals(UpgradeState.UPGRADE, TwsPlatform.computeUpgradeState("build-1", "build-2"));
    }
}
