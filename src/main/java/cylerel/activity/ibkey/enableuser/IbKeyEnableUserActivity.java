package cylerel.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import cylerel.app.R;

import stubs.MissingScreenActivity;

import strings.ResourceStrings;

/**
 * The IB Key flow for enabling IB Key for the user (see MissingScreenActivity: the screen's own code is not part of this
 * project). fromLogin tells whether the flow was opened from the login screens.
 */
public class IbKeyEnableUserActivity extends MissingScreenActivity {
    public static final String EXTRA_FROM_LOGIN = "cylerel.ibkey.enableuser.fromLogin";

    public static Intent createStartIntent(Context context, boolean fromLogin) {
        Intent intent = new Intent(context, IbKeyEnableUserActivity.class);
        intent.putExtra(EXTRA_FROM_LOGIN, fromLogin);
        return intent;
    }

    public static void startIbKeyEnableUserActivity(Context context, boolean fromLogin) {
        context.startActivity(createStartIntent(context, fromLogin));
    }

    public static void startIbKeyEnableUserActivity(Fragment fragment, boolean fromLogin) {
        fragment.startActivity(createStartIntent(fragment.requireContext(), fromLogin));
    }

    /** The title the enable-user screens show. */
    public static String getDefTitle() {
        return ResourceStrings.getString(R.string.IBKEY_ENABLE_USER_TITLE);
    }
}
