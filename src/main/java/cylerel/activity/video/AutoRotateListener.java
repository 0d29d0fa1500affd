package cylerel.activity.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import cylerel.activity.base.BaseActivity;

/**
 * Waits for the device to be held near landscape, meaning strictly within 10 degrees of 90 or 270.
 * It then returns orientation control to the user setting and disables itself, so each enable()
 * covers a single turn.
 */
public class AutoRotateListener extends OrientationEventListener {
    private final BaseActivity activity;

    public AutoRotateListener(final Context context, final BaseActivity activity) {
        super(context);
        this.activity = activity;
    }

    public final boolean isWithinRange(int value, int target, int offset) {
        // Both bounds are exclusive. With target 90 and offset 10, readings 81 to 99 match, but 80
        // and 100 do not. The unknown-orientation reading of -1 never matches.
        return value > (target - offset) && value < (target + offset);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (isWithinRange(orientation, 90, 10) || isWithinRange(orientation, 270, 10)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            disable();
        }
    }
}
