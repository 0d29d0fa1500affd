/*
 * Drives the hidden hot key on a logged-in main screen in a fixed order: four taps must leave no
 * dialog showing, the fifth must show the list, and only after its first item is picked does the
 * debug panel open. The panel is then checked through its fragment's class and a view that only
 * that fragment's layout holds.
 */
package cylerel.activity.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;

/**
 * From the start: the hidden way into the debug screens -- five quick taps on the navigation menu's logo show the
 * list of debug screens; picking "Tooltips" opens it in the debug panel.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugFromStartTest extends FromStartServerTest {
    @Test
    public void fiveTapsOnTheLogoOpenTheDebugPanel() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        View logo = FromStart.navMenuView(main, R.id.logo_company_container);
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        // getLatestAlertDialog is null when no dialog was shown yet, and an earlier dialog that is
        // no longer showing also counts as nothing, so either passes.
        assertTrue("four taps show nothing", ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        logo.performClick();

        // Only a dialog that is actually showing is returned; a null from the lambda is what
        // waitFor waits past.
        AlertDialog list = FromStart.waitFor("the debug screens list", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertFalse("the debug panel opened without failing", BaseUIUtil.hotKeysFailed);
        // Item 0 is the first entry of the list.
        org.robolectric.Shadows.shadowOf(list).clickOnItem(0);

        DebugPanelActivity panel = FromStart.open(main, DebugPanelActivity.class);
        // The fragment's own text is the failure message, so a failed run names what opened
        // instead.
        assertTrue(String.valueOf(panel.fragment()), panel.fragment() instanceof TestFragment2);
        assertNotNull("the tooltips screen's view", panel.findViewById(R.id.leftBelowButton));
    }
}
