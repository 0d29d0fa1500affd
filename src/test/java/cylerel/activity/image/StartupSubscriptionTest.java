/*
 * Checks the start screen's subscription against the platform-ready local broadcast. Before each
 * test the platform's static application is set to Robolectric's and its static instance is
 * cleared, and after each test both are put back. Each test builds a Subscription and reads its
 * state before and after a broadcast is sent.
 */
package cylerel.activity.image;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.app.BaseTwsPlatform;

/** The start screen waits for the platform: state 1 until PLATFORM_READY, then state 2. */
@RunWith(RobolectricTestRunner.class)
public class StartupSubscriptionTest {
    /**
     * Holds the statics as found, so tearDown can give later tests in the same process the
     * platform they had before.
     */
    private Application m_savedApp;
    private BaseTwsPlatform m_savedPlatform;

    @Before
    public void setUp() {
        m_savedApp = BaseTwsPlatform.s_app;
        // Points the platform at Robolectric's application for the length of this test.
        BaseTwsPlatform.s_app = RuntimeEnvironment.getApplication();
        // the platform is not up yet (a test before may have started it)
        m_savedPlatform = BaseTwsPlatform.s_instance;
        BaseTwsPlatform.s_instance = null;
    }

    @After
    public void tearDown() {
        BaseTwsPlatform.s_app = m_savedApp;
        BaseTwsPlatform.s_instance = m_savedPlatform;
    }

    @Test
    public void waitsForThePlatformThenContinues() {
        Subscription sub = new Subscription(new BaseSubscription.SubscriptionKey("startup-test"));
        assertEquals(1, sub.getState());

        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(Subscription.PLATFORM_READY));
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so the
        // receiver runs only once the looper is idled; without this step the state would still
        // read 1.
        ShadowLooper.idleMainLooper();

        assertEquals(2, sub.getState());
    }

    @Test
    public void anotherBroadcastDoesNotContinue() {
        Subscription sub = new Subscription(new BaseSubscription.SubscriptionKey("startup-test-2"));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("cylerel.app.service.SOMETHING_ELSE"));
        // The looper is idled here too, so any delivery has run and a state of 1 is a real result,
        // not a pending one.
        ShadowLooper.idleMainLooper();

        assertEquals(1, sub.getState());
    }
}
