package cylerel.activity.login;

import cylerel.shared.activity.login.MaintenanceBottomSheetFragment;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

/**
 * The full access login screen: user name and password again, to switch a read-only session to
 * full access.
 */
public class FullAccessLoginActivity extends BaseFullAccessLoginActivity<LoginActivity.Logic> {
    @Override
    public LoginActivity.Logic createLogic() {
        return new LoginActivity.Logic(this);
    }

    @Override
    public TwsBottomSheetDialogFragment createMaintenanceBottomSheet() {
        return MaintenanceBottomSheetFragment.newInstance();
    }
}
