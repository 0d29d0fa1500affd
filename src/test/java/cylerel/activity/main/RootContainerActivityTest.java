/*
 * Checks that after login the blank navigation-menu screen hands off to RootContainerActivity for
 * a destination set beforehand, and that the root screen shows that page with its drawer and
 * toolbar.
 */
package cylerel.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cylerel.activity.base.BaseFragmentSubscriptionTest;
import cylerel.activity.navmenu.NavMenuBlankActivity;

@RunWith(RobolectricTestRunner.class)
public class RootContainerActivityTest {

    @Test
    public void loginLandsOnTheDestinationRootPage() {
        // The destination is static state, so the finally block clears it and later tests don't
        // inherit this page.
        NavMenuBlankActivity.setDestination(BaseFragmentSubscriptionTest.PageFragment.class);
        try {
            NavMenuBlankActivity blank = Robolectric.buildActivity(NavMenuBlankActivity.class).setup().get();
            assertNotNull(blank.navigationDrawer());
            assertTrue(NavMenuBlankActivity.openDestinationActivity(blank));
            // Robolectric records the intent the blank screen started without launching it, so the
            // test can build the next screen itself.
            Intent next = Shadows.shadowOf(blank).getNextStartedActivity();
            assertEquals(RootContainerActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(blank.isFinishing());

            // Built from the very intent the blank screen started rather than a fresh one.
            RootContainerActivity root = Robolectric.buildActivity(RootContainerActivity.class, next).setup().get();
            assertTrue(root.fragment() instanceof BaseFragmentSubscriptionTest.PageFragment);
            assertNotNull(root.navigationDrawer());
            assertNotNull(root.getTwsToolbar());
        } finally {
            NavMenuBlankActivity.setDestination(null);
        }
    }
}
