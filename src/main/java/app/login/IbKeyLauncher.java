/*
 * Implements ViewNavigator by handing each request to a static start method of an IB Key activity.
 * intentFor builds a direct-debit start intent with the fixed arguments 1 and false. showView
 * picks one of three screens from two flags. The static helpers open the landing activity that the
 * app router supplies.
 */
package app.login;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.broker.AppServices;
import app.broker.ViewNavigator;

import cylerel.activity.ibkey.directdebit.IbKeyDdActivity;
import cylerel.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import cylerel.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import cylerel.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;

public class IbKeyLauncher implements ViewNavigator {
    @Override
    public Intent intentFor(Context ctx) {
        return IbKeyDdActivity.createStartIntent(ctx, 1, false);
    }

    @Override
    public void showFragment(Fragment fragment, boolean fromLogin) {
        IbKeyEnableUserActivity.startIbKeyEnableUserActivity(fragment, fromLogin);
    }

    @Override
    public void showView(Context ctx, boolean uuidFlow, boolean recoveryFlow) {
        // uuidFlow is checked first, so when both flags are true the UUID recovery screen opens
        // and recoveryFlow is ignored; with both false the enable-user screen opens with false.
        if (uuidFlow) {
            IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(ctx, true);
        } else {
            if (recoveryFlow) {
                IbKeyRecoveryActivity.startIbKeyRecoveryActivity(ctx, true);
            } else {
                IbKeyEnableUserActivity.startIbKeyEnableUserActivity(ctx, false);
            }
        }
    }

    /** An activated key on this device: opens the IB Key landing screen from the fragment. */
    public static void openIbKey(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.requireContext(), AppServices.getRouter().ibKeyLandingActivity()));
    }

    /** Opens the IB Key screen from any context (a new task when it is not an activity). */
    public static void launch(Context context) {
        Intent intent = new Intent(context, AppServices.getRouter().ibKeyLandingActivity());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context
        // such as the application or a service; an activity context starts it in its own task
        // instead.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
