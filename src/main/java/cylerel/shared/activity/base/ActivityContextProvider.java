package cylerel.shared.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A screen that can be switched from read-only to read-write access (RoRwSwitchLogic): its
 * activity, lifecycle state, subscription key and switch logic. The static helpers build the
 * "cylerel.RO_RW_UPGRADE_ACTION" intents that carry what to do once access is upgraded (start a
 * screen, show a dialog) back to the screen that asked (the originator key).
 */
public interface ActivityContextProvider extends StatesProvider {

    String ACTION = "cylerel.RO_RW_UPGRADE_ACTION";
    String EXTRA_ORIGINATOR = "cylerel.base.RO_RW.originator";
    String EXTRA_ACTIVITY_CLASS = "cylerel.base.RO_RW.activityclass";
    String EXTRA_ACTIVITY_BUNDLE = "cylerel.base.RO_RW.activitybundle";
    String EXTRA_START_FOR_RESULT = "cylerel.base.RO_RW.startForResultCode";
    String EXTRA_DIALOG_ID = "cylerel.base.RO_RW.dialogId";

    Activity getActivity();

    BaseSubscription.SubscriptionKey createSubscriptionKey();

    RoRwSwitchLogic roRwSwitchLogic();

    /**
     * Starting clazz (with extras, then bundle's values, and the start flags) after the upgrade;
     * a requestCode starts it for result.
     */
    static Intent createUpgradeIntent(Class<?> clazz, Bundle extras, String originatorKey, int flags, Integer requestCode, Bundle bundle) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_ORIGINATOR, originatorKey);
        intent.putExtra(EXTRA_ACTIVITY_CLASS, clazz.getName());
        Bundle activityBundle = new Bundle();
        if (extras != null) {
            activityBundle.putAll(extras);
        }
        if (bundle != null) {
            activityBundle.putAll(bundle);
        }
        intent.putExtra(EXTRA_ACTIVITY_BUNDLE, activityBundle);
        intent.putExtra(EXTRA_START_FOR_RESULT, requestCode != null ? requestCode : Integer.MIN_VALUE);
        intent.setFlags(flags);
        return intent;
    }

    /** Showing dialog id on the originator's screen after the upgrade. */
    static Intent createDialogUpgradeIntent(String originatorKey, int dialogId) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_ORIGINATOR, originatorKey);
        intent.putExtra(EXTRA_DIALOG_ID, dialogId);
        return intent;
    }
}
