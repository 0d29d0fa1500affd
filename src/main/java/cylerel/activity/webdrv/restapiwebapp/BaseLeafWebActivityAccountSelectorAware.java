/*
 * Base activity for leaf screens that host a single web-app container fragment with an account
 * selector. Layout changes and new intents are passed on to that fragment. Privacy mode, nav menu
 * clicks and back presses ask the fragment first, and use the base activity's handling when
 * fragment() is null. Finishing sets RESULT_OK for the caller and closes the activity, unless the
 * activity reports itself as the navigation root.
 */
package cylerel.activity.webdrv.restapiwebapp;

import android.content.Intent;
import android.view.View;

import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.base.NavigationRootCheck;
import cylerel.activity.base.WebAppActivityFinisher;
import cylerel.activity.navmenu.NavMenuHandler;
import cylerel.activity.webdrv.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;

public abstract class BaseLeafWebActivityAccountSelectorAware<Frag extends BaseContainerForWebAppWithAccountSelector> extends BaseSingleFragmentActivity<Frag> implements NavigationRootCheck, WebAppActivityFinisher {

    /**
     * Final, so every subclass counts as a leaf screen; finishWebAppActivity branches on this
     * value.
     */
    @Override
    public final boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        super.onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        // fragment() can return null, and then only the base handling runs; every forwarding
        // method in this class checks for that.
        BaseContainerForWebAppWithAccountSelector baseContainerForWebAppWithAccountSelector = (BaseContainerForWebAppWithAccountSelector) fragment();
        if (baseContainerForWebAppWithAccountSelector != null) {
            baseContainerForWebAppWithAccountSelector.onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        BaseContainerForWebAppWithAccountSelector baseContainerForWebAppWithAccountSelector = (BaseContainerForWebAppWithAccountSelector) fragment();
        if (baseContainerForWebAppWithAccountSelector != null) {
            baseContainerForWebAppWithAccountSelector.onNewIntent(intent);
        }
    }

    @Override
    public void setupPrivacyMode() {
        // When the fragment exists, its own privacy toggle setting decides privacy mode in place
        // of the base default.
        BaseContainerForWebAppWithAccountSelector baseContainerForWebAppWithAccountSelector = (BaseContainerForWebAppWithAccountSelector) fragment();
        if (baseContainerForWebAppWithAccountSelector != null) {
            setupPrivacyMode(baseContainerForWebAppWithAccountSelector.isPrivacyModeToggleEnabled());
        } else {
            super.setupPrivacyMode();
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        // The container's answer has three states. Null means it consumed the click and nothing
        // more happens. False hands the click to the base nav menu handling. True is treated as
        // back navigation through super.onBackPressed, which skips this class's override, so the
        // container's onBackPressed is not asked again.
        BaseContainerForWebAppWithAccountSelector baseContainerForWebAppWithAccountSelector = (BaseContainerForWebAppWithAccountSelector) fragment();
        if (baseContainerForWebAppWithAccountSelector != null) {
            Boolean onNavMenuClickReaction = baseContainerForWebAppWithAccountSelector.onNavMenuClick(view);
            if (onNavMenuClickReaction != null) {
                if (!onNavMenuClickReaction.booleanValue()) {
                    super.onNavMenuClick(view);
                    return;
                } else {
                    super.onBackPressed();
                    return;
                }
            }
            return;
        }
        super.onNavMenuClick(view);
    }

    @Override
    public void onBackPressed() {
        BaseContainerForWebAppWithAccountSelector baseContainerForWebAppWithAccountSelector = (BaseContainerForWebAppWithAccountSelector) fragment();
        // With no container, back falls back to the base behaviour. When the container reports
        // the press as not handled, the activity finishes.
        if (baseContainerForWebAppWithAccountSelector == null) {
            super.onBackPressed();
        } else if (!baseContainerForWebAppWithAccountSelector.onBackPressed()) {
            finishWebAppActivity();
        }
    }

    @Override
    public void finishWebAppActivity() {
        // The caller gets an empty result intent with RESULT_OK, except when this is the
        // navigation root, where the nav menu handler decides between going back and showing a
        // dialog.
        if (isNavigationRoot()) {
            NavMenuHandler.backOrShowDialog(this, navigationDrawer());
            return;
        }
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
