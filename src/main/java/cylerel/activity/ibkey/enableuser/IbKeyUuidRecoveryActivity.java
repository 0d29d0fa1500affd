package cylerel.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import stubs.MissingScreenActivity;


/**
 * The IB Key flow for recovering IB Key after the device id changed (see MissingScreenActivity: the screen's own code is not part of this
 * project). fromLogin tells whether the flow was opened from the login screens.
 */
public class IbKeyUuidRecoveryActivity extends MissingScreenActivity {
    public static final String EXTRA_FROM_LOGIN = "cylerel.ibkey.enableuser.fromLogin";

    public static Intent createStartIntent(Context context, boolean fromLogin) {
        Intent intent = new Intent(context, IbKeyUuidRecoveryActivity.class);
        intent.putExtra(EXTRA_FROM_LOGIN, fromLogin);
        return intent;
    }

    public static void startIbKeyUuidRecoveryActivity(Context context, boolean fromLogin) {
        context.startActivity(createStartIntent(context, fromLogin));
    }

    public static void startIbKeyUuidRecoveryActivity(Fragment fragment, boolean fromLogin) {
        fragment.startActivity(createStartIntent(fragment.requireContext(), fromLogin));
    }
}
