/*
 * Tests the static startup state in AppStartupParamsMgr, which a launch intent or link sets and
 * later calls clear. tearDown resets it after each test, because static state would otherwise
 * carry over into the next test. The tests cover a dh_auth link, an intent that carries no link,
 * and a link with an unknown host that a stopped login drops.
 */
package cylerel.shared.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartupParamsMgrTest {

    @After
    public void tearDown() {
        AppStartupParamsMgr.reset();
    }

    @Test
    public void launchLinkSetsModeAndParams() {
        // The dh_auth host selects DH_AUTHENTICATION, and the code query parameter becomes the
        // auth code "abc".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tws://dh_auth?code=abc"));
        assertTrue(AppStartupParamsMgr.processIntent(intent));
        assertSame(AppStartupParamsMgr.StartupMode.DH_AUTHENTICATION, AppStartupParamsMgr.getStartupMode());
        assertEquals(AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED, AppStartupParamsMgr.getStartupMode().loginMode());
        assertEquals("abc", AppStartupParamsMgr.getDhParams().getAuthCode());
        assertTrue(AppStartupParamsMgr.isExitMode());

        // Consuming clears the mode and leaves the app-open parameters empty.
        AppStartupParamsMgr.consumeStartupParams();
        assertNull(AppStartupParamsMgr.getStartupMode());
        assertTrue(AppStartupParamsMgr.instance().appOpenParams().isEmpty());
    }

    @Test
    public void intentWithoutLinkChangesNothing() {
        assertFalse(AppStartupParamsMgr.processIntent(new Intent(Intent.ACTION_MAIN)));
        assertFalse(AppStartupParamsMgr.hasStartupParams());
        // With no startup parameters set, a "promotion" push is still allowed.
        assertTrue(AppStartupParamsMgr.isPushTypeAllowed("promotion"));
    }

    @Test
    public void unknownHostOpensTheLinkAfterLoginAndStoppedLoginDropsIt() {
        // An unknown host does not fail; it falls back to OPEN_LINK, so the link is opened after
        // login.
        AppStartupParamsMgr.instance().processLink(Uri.parse("tws://something?x=1"), null);
        assertSame(AppStartupParamsMgr.StartupMode.OPEN_LINK, AppStartupParamsMgr.startupMode());
        // A stopped login discards the pending link, so no startup parameters remain.
        AppStartupParamsMgr.onLoginStopped("aborted");
        assertFalse(AppStartupParamsMgr.hasStartupParams());
    }
}
