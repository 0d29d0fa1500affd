package cylerel.activity.config;

/**
 * The login options screen (connection and debug settings before login): shows the
 * LoginOptionsFragment; its rows carry test automation ids (BasePreferenceFragment).
 */
public class LoginOptionsActivity extends PreferenceFragmentActivity<LoginOptionsFragment> {

    @Override
    public LoginOptionsFragment createFragment() {
        return new LoginOptionsFragment();
    }
}
