/*
 * Pins BaseActivity's subscription lifecycle with a CountingSubscription registered under KEY
 * before the activity is built, which the first test shows the activity then picks up on create.
 * Tests step an ActivityController through create, start, resume, pause, stop and destroy,
 * checking the counters and flags. A subscription is attached once on create, subscribed only
 * while resumed, and destroyed and released on finish unless it is KEEP_FOREVER. FailingActivity
 * checks that an exception thrown in onCreateGuarded does not stop the lifecycle.
 */
package cylerel.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.login.AccountSubscriptionKeys;
import cylerel.shared.activity.base.BaseSubscription;

@RunWith(RobolectricTestRunner.class)
public class BaseActivitySubscriptionTest {

    /**
     * Counts each hook call, so a test can tell a repeated subscribe or unsubscribe from a single
     * one.
     */
    public static class CountingSubscription extends BaseSubscription {
        int subscribes;
        int unsubscribes;
        int attached;

        public CountingSubscription(SubscriptionKey key) {
            super(key);
        }

        @Override
        public void onSubscribe() {
            subscribes++;
        }

        @Override
        public void onUnsubscribe() {
            unsubscribes++;
        }

        @Override
        public void onActivityAttached(android.app.Activity a) {
            attached++;
        }
    }

    public static class ScreenActivity extends BaseActivity<CountingSubscription> {
        @Override
        public void onCreateGuarded(Bundle savedInstanceState) {
            setContentView(new TextView(this));
        }
    }

    public static class FailingActivity extends BaseActivity<BaseSubscription> {
        boolean resumedAfterFailure;

        @Override
        public void onCreateGuarded(Bundle savedInstanceState) {
            throw new IllegalStateException("broken screen");
        }

        @Override
        public void onResumeGuarded() {
            resumedAfterFailure = true;
        }
    }

    /**
     * Built from ScreenActivity's class name. The tests show a ScreenActivity gets the
     * subscription registered under this key.
     */
    static final BaseSubscription.SubscriptionKey KEY = new BaseSubscription.SubscriptionKey(ScreenActivity.class.getName());

    @After
    public void tearDown() {
        // Releases KEY after every test, so the next test's register starts with nothing
        // registered under it.
        AccountSubscriptionKeys.release(KEY);
    }

    @Test
    public void subscribedOnlyWhileResumedAndReleasedWhenFinished() {
        CountingSubscription sub = new CountingSubscription(KEY);
        AccountSubscriptionKeys.register(sub);

        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).create();
        // After create only, the subscription is attached once but not yet subscribed.
        assertSame(sub, controller.get().getSubscription());
        assertEquals(1, sub.attached);
        assertFalse(sub.isSubscribed());

        controller.start().resume();
        assertTrue(sub.isSubscribed());
        assertEquals(1, sub.subscribes);
        // While resumed, the subscription's activity() is the controller's activity.
        assertSame(controller.get(), sub.activity());

        controller.pause();
        assertFalse(sub.isSubscribed());
        assertEquals(1, sub.unsubscribes);

        // Finishing before stop and destroy is what leads to the subscription being destroyed and
        // dropped from the registry, as the last two checks show.
        controller.get().finish();
        controller.stop().destroy();
        assertTrue(sub.isDestroyed());
        assertNull(AccountSubscriptionKeys.find(KEY));
    }

    @Test
    public void ignoredSubscribeRequestSkipsOneResume() {
        CountingSubscription sub = new CountingSubscription(KEY);
        AccountSubscriptionKeys.register(sub);
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).create().start();

        // The ignore flag skips exactly one resume: the first stays unsubscribed, and the next one
        // after pause subscribes, with one subscribe in total.
        controller.get().ignoreSubscribeRequest();
        controller.resume();
        assertFalse(sub.isSubscribed());

        controller.pause().resume();
        assertTrue(sub.isSubscribed());
        assertEquals(1, sub.subscribes);
    }

    @Test
    public void replacedScreenUnsubscribesOnceAndSubscribesAgainWhenBack() {
        CountingSubscription sub = new CountingSubscription(KEY);
        AccountSubscriptionKeys.register(sub);
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        assertEquals(1, sub.subscribes);

        // another screen replaces this one (setActive(false), as a quote's details do), then the user comes back
        sub.setActive(false);
        // setActive(false) unsubscribes at once, while the screen is still resumed.
        assertFalse(sub.isSubscribed());
        controller.pause();
        // The later pause does not unsubscribe again, so the count stays at 1.
        assertEquals(1, sub.unsubscribes);
        controller.resume();
        assertTrue(sub.isSubscribed());
        // Resuming subscribes again, bringing the total to 2.
        assertEquals(2, sub.subscribes);
    }

    @Test
    public void keptSubscriptionSurvivesTheScreen() {
        CountingSubscription sub = new CountingSubscription(KEY) {
            @Override
            public SurvivalLevel survivalLevel() {
                // KEEP_FOREVER keeps the subscription alive and registered after the screen
                // finishes and is destroyed.
                return SurvivalLevel.KEEP_FOREVER;
            }
        };
        AccountSubscriptionKeys.register(sub);
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(sub.isDestroyed());
        assertSame(sub, AccountSubscriptionKeys.find(KEY));
    }

    @Test
    public void failingCallbackIsReportedNotThrown() {
        ActivityController<FailingActivity> controller = Robolectric.buildActivity(FailingActivity.class).setup();
        // The exception from onCreateGuarded is caught, so the activity still reaches
        // onResumeGuarded and its states still record it as created.
        assertTrue(controller.get().resumedAfterFailure);
        assertTrue(controller.get().states().isCreated());
    }
}
