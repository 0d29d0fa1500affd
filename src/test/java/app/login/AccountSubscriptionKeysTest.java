/*
 * Exercises AccountSubscriptionKeys, a static registry of BaseSubscription objects by
 * SubscriptionKey: register, find with a freshly built equal key, release by subscription or by
 * key, getActiveSubscription and latestOf. The registry is shared by all tests in the JVM, so each
 * test uses its own key strings and releases what it registered.
 */
package app.login;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cylerel.shared.activity.base.BaseSubscription;

/** A screen's subscription is found again by its key until it is released, which destroys it. */
@RunWith(RobolectricTestRunner.class)
public class AccountSubscriptionKeysTest {

    private static BaseSubscription subscription(String key) {
        // The empty anonymous body lets the test create BaseSubscription directly. Each call makes
        // a distinct object, so two subscriptions can share one key.
        return new BaseSubscription(new BaseSubscription.SubscriptionKey(key)) { };
    }

    @Test
    public void recreatedScreenFindsItsSubscription() {
        BaseSubscription sub = subscription("keys-test-1");
        AccountSubscriptionKeys.register(sub);
        // find is given a new key object, so the lookup has to go by key equality, not by
        // identity.
        assertSame(sub, AccountSubscriptionKeys.find(new BaseSubscription.SubscriptionKey("keys-test-1")));
        assertSame(sub, AccountSubscriptionKeys.getActiveSubscription());
        AccountSubscriptionKeys.release(sub);
    }

    @Test
    public void releaseForgetsAndDestroys() {
        BaseSubscription sub = subscription("keys-test-2");
        AccountSubscriptionKeys.register(sub);
        AccountSubscriptionKeys.release(new BaseSubscription.SubscriptionKey("keys-test-2"));
        assertNull(AccountSubscriptionKeys.find(new BaseSubscription.SubscriptionKey("keys-test-2")));
        assertTrue(sub.isDestroyed());
    }

    @Test
    public void aReplacedSubscriptionDoesNotRemoveItsSuccessor() {
        BaseSubscription old = subscription("keys-test-3");
        BaseSubscription current = subscription("keys-test-3");
        AccountSubscriptionKeys.register(old);
        AccountSubscriptionKeys.register(current);
        // Releasing the replaced subscription destroys it but leaves the key mapped to the later
        // registration.
        AccountSubscriptionKeys.release(old);
        assertSame(current, AccountSubscriptionKeys.find(new BaseSubscription.SubscriptionKey("keys-test-3")));
        assertTrue(old.isDestroyed());
        AccountSubscriptionKeys.release(current);
    }

    @Test
    public void aScreenRegisteredAgainIsTheLatest() {
        BaseSubscription first = subscription("keys-test-4");
        BaseSubscription second = subscription("keys-test-5");
        AccountSubscriptionKeys.register(first);
        AccountSubscriptionKeys.register(second);
        // the user goes back to the first screen: its subscription is registered again
        AccountSubscriptionKeys.register(first);
        // latestOf follows the most recent register call, so registering first again makes it the
        // latest even though second was registered after it.
        assertSame(first, AccountSubscriptionKeys.latestOf(BaseSubscription.class));
        // Both are released, so no entry from this test stays in the static registry for later
        // tests.
        AccountSubscriptionKeys.release(second);
        AccountSubscriptionKeys.release(first);
    }
}
