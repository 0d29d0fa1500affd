package cylerel.activity.login;

import android.view.View;
import android.widget.CompoundButton;

import callbacks.LoginResultCallback;

import app.login.AccountSession;

import cylerel.app.R;
import cylerel.shared.activity.login.BaseLoginActLogic;
import cylerel.shared.activity.login.MaintenanceBottomSheetFragment;
import cylerel.shared.activity.login.LoginScreen;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

import login.LoginCredentials;

/**
 * The login screen: user name and password. Log in checks the form (an empty field is reported
 * by the logic) and starts the login with the entered credentials; a rejected login comes back as
 * the invalid login dialog (LoginSubscription.InvalidLoginState).
 */
public class LoginActivity extends BaseMainLoginActivity<LoginActivity.Logic> {

    /** The login form's logic for this screen. */
    public static class Logic extends BaseLoginActLogic {
        public Logic(LoginScreen screen) {
            super(screen, R.string.LOGIN_BUTTON, 0);
            // the footer's paper/live chooser picks the mode as the menu's Paper login and Live login do
            paperChooser().setOnCheckedChangeListener((chooser, paper) -> setModeChooserEnabled(paper));
            // the screen shows the stored mode, which the next login sends
            paperChooser().setChecked(PersistentConfig.instance.isPaperTrading());
        }

        /** The mode shows in the footer's chooser and goes with the next login as its paper flag. */
        @Override
        public void setModeChooserEnabled(boolean paper) {
            super.setModeChooserEnabled(paper);
            paperChooser().setChecked(paper);
            PersistentConfig.instance.setPaperTrading(paper);
        }

        private CompoundButton paperChooser() {
            return (CompoundButton) screen.findViewById(R.id.paperTrading);
        }

        @Override
        public void onLoginClick(View view) {
            LoginResultCallback callback = new LoginResultCallback() {
                @Override
                public void onSuccess(LoginCredentials credentials) {
                    AccountSession.getInstance().getLoginSubscription().storeLogin(credentials);
                }
            };
            callback.setPaperTrading(PersistentConfig.instance.isPaperTrading());
            submitCredentials(callback, false);
        }
    }

    @Override
    public Logic createLogic() {
        return new Logic(this);
    }

    @Override
    public TwsBottomSheetDialogFragment createMaintenanceBottomSheet() {
        return MaintenanceBottomSheetFragment.Companion.newInstance();
    }

    /** The demo email confirmation changed: the form shows the new state. */
    public void onDemoEmailStateUpdated() {
        if (m_logic != null) {
            m_logic.refreshLoginUi();
        }
    }
}
