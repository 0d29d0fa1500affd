package cylerel.activity.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cylerel.shared.activity.base.BaseSubscription;

/** The title bar's navigation button: on a navigation root it opens the menu, elsewhere it goes back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationMenuButtonTest {

    public static class PageActivity extends BaseActivity<BaseSubscription> {
        @Override
        public void onCreateGuarded(Bundle savedInstanceState) {
            setContentView(new TextView(this));
        }
    }

    @Test
    public void rootScreenOpensTheMenuLeafScreenGoesBack() {
        Intent rootIntent = new Intent().putExtra(BaseActivity.OPEN_IN_ROOT, true);
        // created, not yet laid out: the drawer opens without its slide animation
        PageActivity root = Robolectric.buildActivity(PageActivity.class, rootIntent).create().get();
        root.onNavMenuClick(null);
        assertTrue(root.navigationDrawer().isMenuOpen());
        assertFalse(root.isFinishing());

        PageActivity leaf = Robolectric.buildActivity(PageActivity.class).setup().get();
        assertNull(leaf.navigationDrawer());
        leaf.onNavMenuClick(null);
        assertTrue(leaf.isFinishing());
    }
}
