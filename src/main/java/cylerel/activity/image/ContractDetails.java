package cylerel.activity.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cylerel.activity.contactus.ContactUsActivity;
import cylerel.activity.ibkey.IbKeyHostFragment;
import cylerel.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import cylerel.impact.welcome.ImpactWelcomeFragment;
import cylerel.impact.welcome.signup.SignUpActivity;
import cylerel.shared.persistent.PersistentConfig;

import models.WelcomeModel;

import o3.IbKeyBaseController;

import util.StringUtils;

/**
 * The welcome flow's controller (WelcomeActivity reaches it under this name): one page with log
 * in, sign up and IB Key. Log in marks the welcome as seen and opens the login screen.
 */
public class ContractDetails extends IbKeyBaseController implements ImpactWelcomeFragment.FragmentListener {

    /** The welcome screen is for users who have not logged in on this device yet. */
    public static boolean isWelcomeNeeded() {
        return PersistentConfig.instance == null || StringUtils.isEmpty(PersistentConfig.instance.getUname());
    }

    public ContractDetails(Bundle savedInstanceState, IbKeyHostFragment hostFragment, int containerId) {
        super(savedInstanceState, hostFragment, containerId);
    }

    @Override
    public String getControllerType() {
        return WelcomeModel.TYPE;
    }

    @Override
    public Fragment createFragment() {
        return new ImpactWelcomeFragment();
    }

    @Override
    public void bindFragment(Fragment fragment, Bundle savedInstanceState) {
        ((ImpactWelcomeFragment) fragment).setFragmentListener(this);
    }

    public void contactUs() {
        Activity activity = activity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, ContactUsActivity.class));
        }
    }

    @Override
    public void onLoginClicked() {
        PersistentConfig.instance.setRtaoWelcomeScreen(true);
        Activity activity = activity();
        if (activity != null) {
            BaseStartupActivity.startLoginActivity(activity, false);
        }
    }

    @Override
    public void onSignUpClicked(CharSequence text) {
        SignUpActivity.startSignUp(getHostFragment());
    }

    @Override
    public void onIbKeyClicked() {
        Activity activity = activity();
        if (activity != null) {
            IbKeyEnableUserActivity.startIbKeyEnableUserActivity(activity, false);
        }
    }
}
