package cylerel.activity.customereffortscore;

import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the customer effort score survey (an outside survey service the app cannot reach):
 * a screen asks for the survey of a trigger id; without the service no trigger ever matches, so no
 * survey sheet is shown.
 */
public final class BaseCustomerEffortScoreBottomSheet {
    private BaseCustomerEffortScoreBottomSheet() {
    }

    /** Shows the survey when the service has one for this trigger; returns whether it did. */
    public static boolean showIfTriggerMatches(String triggerId, FragmentManager fragmentManager) {
        utils.LogUtils.logInfo("customer effort score: no survey service, trigger " + triggerId + " not shown");
        return false;
    }
}
