/*
 * Builds a FinLensSubscription as a NativeWebAppFragment without attaching it, feeds it a
 * native_header message, and compares its title, subtitle and back press message before and after.
 */
package app.web.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cylerel.activity.webdrv.BackPressMessage;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.web.WebAppUrlData;

import finlens.FinLensSubscription;

import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** A native web app's header message sets its title, and then back tells the page without waiting. */
@RunWith(RobolectricTestRunner.class)
public class NativeWebAppFragmentTest {

    @Test
    public void headerTitleChangesTheBackPressMessage() throws Exception {
        PersistentConfig.initialize(RuntimeEnvironment.getApplication());
        ClientIdentity.setInstance(new AndroidClientIdentity(RuntimeEnvironment.getApplication()));
        NativeWebAppFragment lens = new FinLensSubscription(new BaseSubscription.SubscriptionKey("finlens"), new WebAppUrlData());

        // Before any header, back uses the NORMAL type.
        assertEquals(BackPressMessage.Type.NORMAL, lens.getBackPressMessage().getType());

        JSONObject header = new JSONObject("{\"action\":\"native_header\",\"data\":{\"title\":\"Fin lens\",\"subtitle\":\"Settings\"}}");
        // handleMessage answers this action with null.
        assertNull(lens.handleMessage(header, "native_header"));

        assertEquals("Fin lens", lens.title);
        assertEquals("Settings", lens.getSubtitle());
        BackPressMessage back = lens.getBackPressMessage();
        assertEquals(BackPressMessage.Type.DONT_WAIT_RESPONSE, back.getType());
        // After the header, the back message's action is a JSON string whose action field carries
        // the header's title, "Fin lens".
        assertEquals("Fin lens", new JSONObject(back.getAction()).getString("action"));
    }
}
