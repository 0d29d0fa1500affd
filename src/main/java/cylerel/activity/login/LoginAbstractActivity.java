package cylerel.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.connection.auth2.LoadedTokenDataList;

import callbacks.LoginResultCallback;

import app.login.AccountSession;

import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.login.BaseLoginActLogic;
import cylerel.shared.activity.login.LoginScreen;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.tooltip.Tooltip;

import login.LoginCredentials;

/**
 * Base of the login screens: shows the login form (p03_login_activity: user name, password, log
 * in, reset password) and makes the screen's login logic (createLogic) over it. The user name
 * field starts with the remembered user. T is the kind of login logic.
 */
public abstract class LoginAbstractActivity<T extends BaseLoginActLogic> extends BaseActivity<BaseSubscription> implements LoginScreen {

    /** The form check of a login with stored tokens; onValidated gets the credentials to log in with. */
    public abstract static class PaidLoginCallback extends LoginResultCallback {
        public final Activity activity;

        public PaidLoginCallback(LoadedTokenDataList availableTokens, Activity activity) {
            this.activity = activity;
            setSavedTokens(availableTokens);
        }

        public abstract void onValidated(LoginCredentials credentials);

        @Override
        public void onSuccess(LoginCredentials credentials) {
            onValidated(credentials);
        }

        @Override
        public void onFailure() {
            onValidated(LoginCredentials.INVALID);
        }
    }

    public T m_logic;

    /** The login screens show the session's login subscription (its states: progress, errors, finish). */
    @Override
    public BaseSubscription getSubscription() {
        return AccountSession.getInstance().getLoginSubscription();
    }

    public abstract T createLogic();

    /** The second part of the creation, once the form and logic exist. */
    public abstract void onCreateGuardedInt(Bundle state);

    public int loginLayout() {
        return R.layout.p03_login_activity;
    }

    @Override
    public void onCreateGuarded(Bundle state) {
        super.onCreateGuarded(state);
        setContentView(loginLayout());
        m_logic = createLogic();
        if (state == null) {
            initUsername();
        }
    }

    /** A login with the stored tokens (no password typed). */
    public void onPaidLoginClick(LoadedTokenDataList availableTokens) {
    }

    public void validatePaidUserCredentials(LoginResultCallback callback) {
        m_logic.validateUserCredentials(callback);
    }

    public EditText editPassword() {
        return (EditText) findViewById(R.id.password);
    }

    public EditText editUsername() {
        return (EditText) findViewById(R.id.username);
    }

    /** Fills in the remembered user name where the field is empty (a name the user typed stays). */
    public void initUsername() {
        EditText username = editUsername();
        String remembered = PersistentConfig.instance != null && PersistentConfig.instance.isSaveUsername() ? PersistentConfig.instance.getUname() : null;
        if (username != null && remembered != null) {
            if (username.length() == 0) {
                username.setText(remembered);
            }
            editPassword().requestFocus();
        }
    }

    // ---- LoginScreen (what the login logic sees)

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }

    public boolean isFullAccessLogin() {
        return false;
    }

    @Override
    public void showTooltip(Tooltip tooltip, View anchor) {
        if (tooltip != null && anchor != null) {
            tooltip.show(anchor);
        }
    }
}
