/*
 * Opens the debug panel with no login or server: the intent built for screen index 0 must name
 * DebugPanelActivity, and started on its own it must give the tooltips fragment, its view and the
 * toolbar.
 */
package cylerel.activity.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cylerel.activity.base.DebugHotKeys;
import cylerel.app.R;

@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {

    @Test
    public void debugPanelOpensTheTooltipsScreen() {
        // A bare activity is enough here, since the intent only needs a Context.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = DebugHotKeys.screenIntent(host, 0);
        assertEquals(DebugPanelActivity.class.getName(), intent.getComponent().getClassName());

        DebugPanelActivity panel = Robolectric.buildActivity(DebugPanelActivity.class, intent).setup().get();
        assertTrue(panel.fragment() instanceof TestFragment2);
        assertNotNull(panel.findViewById(R.id.leftBelowButton));
        assertNotNull(panel.getTwsToolbar());
    }
}
