/*
 * Checks that a BaseFragment hosted by BaseSingleFragmentActivity creates its own PageSubscription
 * through createSubscription and registers it under a key in AccountSubscriptionKeys. The
 * subscription follows the host's lifecycle: subscribed and bound while resumed, unsubscribed and
 * unbound on pause, and destroyed and removed once finished and destroyed.
 */
package cylerel.activity.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.login.AccountSubscriptionKeys;
import cylerel.shared.activity.base.BaseSubscription;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentSubscriptionTest {

    public static class PageSubscription extends BaseSubscription {
        /**
         * True between onFragmentBound and onFragmentUnbound, so it shows whether the fragment is
         * currently bound.
         */
        boolean bound;

        public PageSubscription(SubscriptionKey key) {
            super(key);
        }

        @Override
        public void onFragmentBound(cylerel.activity.base.ActivityFeatures f) {
            bound = true;
        }

        @Override
        public void onFragmentUnbound(cylerel.activity.base.ActivityFeatures f) {
            bound = false;
        }
    }

    public static class PageFragment extends BaseFragment<PageSubscription> {
        @Override
        public PageSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
            return new PageSubscription(key);
        }

        @Override
        public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(inflater.getContext());
        }
    }

    public static class PageActivity extends BaseSingleFragmentActivity<PageFragment> {
        @Override
        public PageFragment createFragment() {
            // Called by the activity to make its single fragment, which fragment() returns
            // afterwards.
            return new PageFragment();
        }
    }

    @Test
    public void fragmentSubscriptionLivesWithTheFragment() {
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class).setup();
        PageFragment fragment = controller.get().fragment();
        assertNotNull(fragment);
        PageSubscription sub = fragment.getSubscription();
        assertNotNull(sub);
        // The key is not known in advance, so it is read back from the subscription to check the
        // registry.
        BaseSubscription.SubscriptionKey key = sub.getSubscriptionKey();
        assertSame(sub, AccountSubscriptionKeys.find(key));
        assertTrue(sub.isSubscribed());
        assertTrue(sub.bound);
        // While bound, the subscription's fragment() is the hosted fragment.
        assertSame(fragment, sub.fragment());

        controller.pause();
        assertFalse(sub.isSubscribed());
        // Pausing both unsubscribes and unbinds, so bound turns false.
        assertFalse(sub.bound);

        // Finishing before stop and destroy leads to the subscription being destroyed and its key
        // removed from the registry.
        controller.get().finish();
        controller.stop().destroy();
        assertTrue(sub.isDestroyed());
        assertNull(AccountSubscriptionKeys.find(key));
    }
}
