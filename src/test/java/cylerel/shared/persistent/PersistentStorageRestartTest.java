/*
 * Checks that stored data survives building new storage and config objects over the same Android
 * context, which is how a restart is simulated here. One test covers the shared message storage
 * and PersistentConfig. The other shows that user storage is kept apart by user name.
 */
package cylerel.shared.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings and stored data are read back by new instances (as after a restart of the app). */
@RunWith(RobolectricTestRunner.class)
public class PersistentStorageRestartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sharedStorageAndConfigAreReadBackAfterRestart() {
        SharedPersistentStorage storage = new ContextPersistentStorage(context);
        storage.putMessage("CRYPTO_RISK_NOTE", "shown");
        // Clearing the static instance makes initialize build a fresh config, not reuse an earlier
        // one.
        PersistentConfig.instance = null;
        PersistentConfig.initialize(context);
        PersistentConfig.instance.setPrivacyMode(true);

        SharedPersistentStorage restarted = new ContextPersistentStorage(context);
        assertEquals("shown", restarted.getMessage("CRYPTO_RISK_NOTE"));
        // A separately built PersistentConfig reads the privacy flag that was set through the
        // static instance.
        assertTrue(new PersistentConfig(context).isPrivacyMode());
    }

    @Test
    public void userStorageIsReadBackForThatUserOnly() {
        new UserPersistentStorage("alice", context).setTradeLaunchpadWatchlist("Tech");

        assertEquals("Tech", new UserPersistentStorage("alice", context).getTradeLaunchpadWatchlist());
        // The other user's storage has nothing set, so the getter returns null.
        assertNull(new UserPersistentStorage("bob", context).getTradeLaunchpadWatchlist());
    }
}
