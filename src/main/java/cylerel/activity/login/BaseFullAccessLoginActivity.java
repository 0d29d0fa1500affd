package cylerel.activity.login;

import cylerel.shared.activity.login.BaseLoginActLogic;

/**
 * Base of the login screens that ask a read-only session for full access: the same form, marked
 * as the full access login (the logic then hides the mode chooser and reset password link);
 * LoginSubscription closes it once the login status arrives.
 */
public abstract class BaseFullAccessLoginActivity<T extends BaseLoginActLogic> extends BaseMainLoginActivity<T> {
    @Override
    public boolean isFullAccessLogin() {
        return true;
    }
}
