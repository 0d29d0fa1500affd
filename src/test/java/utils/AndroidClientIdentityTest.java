/*
 * Checks AndroidClientIdentity on the Robolectric application. The secondary id stays the same for
 * a new instance, and the composite key exists only while an account is set.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install id survives a restart; the composite key needs both the account and that id. */
@RunWith(RobolectricTestRunner.class)
public class AndroidClientIdentityTest {

    @Test
    public void installIdIsKeptAcrossRestarts() {
        String id = new AndroidClientIdentity(RuntimeEnvironment.getApplication()).getSecondaryId();
        assertEquals(id, new AndroidClientIdentity(RuntimeEnvironment.getApplication()).getSecondaryId());
    }

    @Test
    public void compositeKeyJoinsAccountAndInstallId() {
        AndroidClientIdentity identity = new AndroidClientIdentity(RuntimeEnvironment.getApplication());
        assertNull(identity.getCompositeKey());
        identity.setAccountNumber("U123");
        // The key is the account, a bar, then the secondary id: "U123|" followed by that id.
        assertEquals("U123|" + identity.getSecondaryId(), identity.getCompositeKey());
        String session = identity.getSessionId();
        identity.reset();
        assertNull(identity.getCompositeKey());
        // reset clears the account, so the key is null again, and it starts a new session id.
        assertNotEquals(session, identity.getSessionId());
    }
}
