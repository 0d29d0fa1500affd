package cylerel.activity.main;

import android.app.Activity;

import app.broker.AppServices;

import cylerel.shared.fyi.FyiDialogs;

/**
 * The header's notification button: opens the notification screen in the mode of what is unseen
 * (TWS push messages, bulletins, FYIs).
 */
public final class HeaderNotificationMgr {

    /** What the header button stands for when it is clicked. */
    public enum ClickSource { TwsPush, Bulletin, Fyi }

    private HeaderNotificationMgr() {
    }

    /** Opens the screen for the source; false when there is no activity to open it from. */
    public static boolean handleClick(Activity activity, ClickSource source) {
        if (activity == null) {
            return false;
        }
        FyiDialogs fyi = AppServices.getFyiCenter();
        switch (source) {
            case TwsPush:
                fyi.showDialogOnce(activity, true);
                break;
            case Bulletin:
                fyi.showDialogForRequest(activity, 0);
                break;
            default:
                fyi.showDialogForState(activity, true);
                break;
        }
        return true;
    }
}
