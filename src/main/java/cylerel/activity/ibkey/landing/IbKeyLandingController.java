/*
 * Drives the landing fragment: it hands the fragment a flag taken from whether the base client is
 * ready, registers itself as the fragment's click listener, and turns each of the three clicks
 * into a login-handler or migration call. Back presses that the base controller leaves unhandled
 * reset the login state before leaving.
 */
package cylerel.activity.ibkey.landing;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import control.Control;

import api.ApiHolder;

import cylerel.activity.ibkey.IbKeyFragmentController;
import cylerel.activity.ibkey.IbKeyHostFragment;
import cylerel.shared.app.BaseClient;
import cylerel.shared.auth.AuthUtils;
import cylerel.shared.persistent.PersistentConfig;

import app.login.AccountSession;

import app.broker.AppServices;

import o3.IbKeyBaseController;

public class IbKeyLandingController extends IbKeyBaseController implements IbKeyLandingFragment.IbKeyLandingListener {
    /**
     * Tag built once at class load through ApiHolder.tag and returned by getTag.
     */
    public static final String LANDING_CODE = ApiHolder.tag("LND");

    @Override
    public String getTag() {
        return LANDING_CODE;
    }

    public IbKeyLandingController(Bundle args, IbKeyHostFragment hostFragment, int requestCode) {
        // The read-only option is offered only if the base client reports ready at construction
        // time.
        super(args, hostFragment, requestCode, IbKeyLandingFragment.createBundle(BaseClient.getInstance().isReady()));
    }

    @Override
    public IbKeyFragmentController.BackPressedResult onBackPressed() {
        IbKeyFragmentController.BackPressedResult backPressedResult = super.onBackPressed();
        // Only when the base ignored the press is the login tracker reset and the in-progress flag
        // cleared; the screen is then told the press was handled and to go back.
        if (!backPressedResult.m_handled) {
            AccountSession.instance().loginHandler().loginTracker().reset();
            AuthUtils.setLoginInProgress(false);
            return IbKeyFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }

        return backPressedResult;
    }

    @Override
    public IbKeyLandingFragment createFragment() {
        return new IbKeyLandingFragment();
    }

    @Override
    public void initFragment(Fragment fragment, Bundle savedInstanceState) {
        this.attachFragment((IbKeyLandingFragment) fragment, savedInstanceState);
    }

    public void attachFragment(IbKeyLandingFragment fragment, Bundle savedInstanceState) {
        super.initFragment(fragment, savedInstanceState);
        // Without this call the fragment's panels do nothing on click, since each click handler
        // checks for a null listener.
        fragment.setOnIbKeyLandingFragmentListener(this);
    }

    @Override
    public void onResumeGuarded() {
    }

    @Override
    public void onPauseGuarded() {
    }

    @Override
    public void onReadOnlyClick() {
        // The cloud state timer is started before the login handler switches to read-only.
        Control.getInstance().getCloudState().getTimer().start();
        AccountSession.instance().loginHandler().onB2fRoClick();
    }

    @Override
    public void onTwoFactorClick() {
        PersistentConfig.instance.setSdsaLandingAuthPreferred(false);
        AccountSession.instance().loginHandler().setRecurringInvestmentsOrderAds();
    }

    @Override
    public void onMigrateClick() {
        AppServices.instance().startMigration(activity(), true);
    }

    @Override
    public ApiHolder createTitleController() {
        return null;
    }
}
