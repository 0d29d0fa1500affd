/*
 * Single-fragment activity that hosts a notification fragment. The extras of each new intent reach
 * the fragment as an FYI update. An incorrect startup is handled by the fragment, or by its static
 * fallback when no fragment exists yet.
 */
package cylerel.activity.fyi;

import android.content.Intent;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.BaseSingleFragmentActivity;

public abstract class BaseNotificationActivity<T extends BaseNotificationFragment> extends BaseSingleFragmentActivity<T> {

    @Override
    public abstract T createFragment();

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    @Override
    public void dismissPageConfigurationDialog() {
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        // If there is no fragment yet, the update is dropped; the extras are not kept for later.
        BaseNotificationFragment fragment = fragment();
        if (fragment != null) {
            fragment.fyiUpdateArrived(intent.getExtras());
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void finishedOnIncorrectStartup() {
        BaseNotificationFragment fragment = fragment();
        if (fragment != null) {
            fragment.finishedOnIncorrectStartup();
        } else {
            BaseNotificationFragment.finishedOnIncorrectStartup(this);
        }
    }

    @Override
    public void onFyisUpdated() {
        BaseActivity.updateToolbarNavigationView(this);
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
