/*
 * Checks that the activity registry from AppServices chooses the option chain screen by the legacy
 * option chains setting.
 */
package app.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.broker.AppServices;
import app.broker.ClassIntentRegistry;
import cylerel.activity.combo.OptionChainActivity;
import cylerel.activity.combo.webapp.WebAppComboActivity;
import cylerel.shared.persistent.PersistentConfig;

/** The platform's navigation rules (TwsApp installs TwsPlatformBridge as the app's services). */
@RunWith(RobolectricTestRunner.class)
public class TwsPlatformBridgeTest {

    @Test
    public void optionChainScreenFollowsTheLegacySetting() {
        RuntimeEnvironment.getApplication();
        ClassIntentRegistry chains = AppServices.getActivityRegistry();

        PersistentConfig.instance.setShowLegacyOptionChains(true);
        assertEquals(OptionChainActivity.class, chains.getFirstClass());

        // The same registry answers differently once the setting changes, so the class is chosen
        // on each getFirstClass call, not once.
        PersistentConfig.instance.setShowLegacyOptionChains(false);
        assertEquals(WebAppComboActivity.class, chains.getFirstClass());
    }
}
