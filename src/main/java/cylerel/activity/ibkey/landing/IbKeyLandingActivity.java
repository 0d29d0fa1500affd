/*
 * Hosts the IB Key landing screen after login and closes itself once authentication has already
 * succeeded, checking on both create and resume so that returning to the screen after signing in
 * also ends it. A successful authentication callback finishes it too.
 */
package cylerel.activity.ibkey.landing;

import android.os.Bundle;

import control.ControlFlags;

import cylerel.activity.ibkey.IbKeyActivity;
import cylerel.activity.login.AuthResultHost;
import cylerel.app.R;
import cylerel.shared.auth.AuthUtils;
import cylerel.shared.util.DarkThemeChecker;

import app.login.AccountSession;

public class IbKeyLandingActivity extends IbKeyActivity<IbKeyLandingHostFragment> implements AuthResultHost {
    @Override
    public boolean fromLoginActivity() {
        return true;
    }

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    public int getThemeId() {
        // Impact builds keep the base theme; other builds choose a dark or light transparent-title
        // style from the current theme.
        return ControlFlags.isImpact()
                ? super.getThemeId()
                : DarkThemeChecker.isDarkTheme(this)
                        ? R.style.TwsDarkTheme_TransparentWindowTitle
                        : R.style.TwsLightTheme_TransparentWindowTitle;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_notitle_nofyi_back;
    }

    @Override
    public IbKeyLandingHostFragment createHostFragment() {
        return new IbKeyLandingHostFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // When the helper reports true, the base create is skipped entirely, so no host fragment
        // is set up.
        if (!finishIfAlreadyAuthenticated()) {
            super.onCreateGuarded(savedInstanceState);
        }
    }

    @Override
    public void onResumeGuarded() {
        if (!finishIfAlreadyAuthenticated()) {
            // Runs before the base resume, and only when the screen stays open.
            AccountSession.instance().loginHandler().setShowMenuBack();
            super.onResumeGuarded();
        }
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    private boolean finishIfAlreadyAuthenticated() {
        return AuthUtils.finishIfAuthenticated(AccountSession.instance().loginHandler().isRememberMeIntroDisplayed(), this);
    }
}
