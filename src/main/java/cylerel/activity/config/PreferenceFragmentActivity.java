/*
 * Base activity for preference screens: when opened as the navigation root it shows the root
 * navigation icon and uses the default menu click; otherwise it shows a back arrow that acts as
 * back.
 */
package cylerel.activity.config;

import android.os.Bundle;
import android.view.View;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.base.NavigationRootCheck;
import cylerel.shared.ui.TwsToolbar;

/**
 * Base Preference activity.
 */
public abstract class PreferenceFragmentActivity<U extends ActivityFeatures> extends BaseSingleFragmentActivity<U>  implements NavigationRootCheck {
    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onCreateGuarded( final Bundle savedInstanceState ) {
        super.onCreateGuarded( savedInstanceState );
        // The toolbar icon is set once at creation from the same root check that onNavMenuClick
        // uses.
        getTwsToolbar().setNavigationType( ( isNavigationRoot() ? TwsToolbar.rootNavigationType() : TwsToolbar.NavDefaultDrawable.BACK ) );
    }

    @Override
    public void onNavMenuClick(View v) {
        // Outside the root, the navigation button acts like the system back press.
        if (openInRoot()) {
            super.onNavMenuClick(v);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
