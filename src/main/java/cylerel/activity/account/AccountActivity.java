package cylerel.activity.account;

import android.os.Bundle;

import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The account screen the navigation menu's account area opens: its title bar, then AccountFragment, the settings.
 */
public class AccountActivity extends BaseActivity<BaseSubscription> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setContentView(R.layout.single_fragment);
        setTitle(R.string.ACCOUNT);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, new AccountFragment()).commit();
        }
    }
}
