/*
 * Builds legacy activity dialogs by numeric id and keeps two process-wide statics, the current
 * config class and the current activity, behind plain getters and setters. onCreateDialog maps
 * each known id to a builder and returns null for any other id. Id 26 reads the account id from
 * the args Bundle, and id 76 shows the message of StatefulSubscriptionActivity's pending link.
 * Dialog 76 removes itself on dismiss, so the activity builds it afresh with whatever link is
 * pending next time.
 */
package app.broker;

import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.activity.login.LoginDialogs;
import cylerel.shared.log.Uploader;
import cylerel.shared.util.BaseUIUtil;

import navigation.AccountNavigator;
import quotes.CopyrightDialog;
import res.StringsStateless;
import trade.AllocationDialog;
import utils.MessageLink;

public abstract class DialogFactory {
    public static Class currentConfigClass;

    public static Activity currentActivity;

    /**
     *
     * @param activity - activity to check.
     * @return boolean value to whether there are config items present.
     */
    public static boolean hasConfigItems(final Activity activity) {
        // An activity that is not a PageConfigProvider, null included, counts as having no config
        // items.
        if (!(activity instanceof PageConfigProvider))
            return false;
        return ((PageConfigProvider) activity).configItemsPresent();
    }

    public static Class getCurrentConfigClass() {
        return currentConfigClass;
    }

    public static void setCurrentConfigClass(final Class currentConfigClass) {
        DialogFactory.currentConfigClass = currentConfigClass;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(final Activity currentActivity) {
        DialogFactory.currentActivity = currentActivity;
    }


    public static void dismissDialog(Activity activity, DialogInterface dialog) {
        // Removes dialog 76 whichever dialog is passed; the activity drops its cached instance, so
        // the next showDialog(76) calls onCreateDialog again.
        activity.removeDialog(76);
    }

    public Dialog onCreateDialog(final int id, final Bundle args, final Activity activity) {
        switch (id) {

        case 206:
            return AccountNavigator.createPageConfigDialog(activity);

        case 46:
            return LoginDialogs.createLinkErrorDialog(activity);

        case 45:
            return LoginDialogs.createLinkDialog(activity);

        case 48:
            return AccountNavigator.createRelatedPageDialog(activity);

        case 60:
            return CopyrightDialog.create(activity);

        case 26:
            // Needs a non-null args Bundle; if the key is absent, getString gives null and that
            // null account id goes to AllocationDataHolder.forAccount.
            String accId = args.getString("cylerel.act.order.account");
            return AllocationDialog.create(activity, AllocationDataHolder.forAccount(accId));

        case 76:
            // Expects a pending link to be set, because its message is read while the dialog is
            // built.
            final MessageLink pendingLink = StatefulSubscriptionActivity.getPendingLink();
            // the dialog is removed on dismiss so that it is built again next time
            return BaseUIUtil.createDialogBuilder(activity).setTitle(StringsStateless.cancel)
                    .setMessage(pendingLink.getMessage())
                    .setPositiveButton(StringsStateless.ok, null)
                    .setOnDismissListener(dialog -> dismissDialog(activity, dialog)).create();

        case 10:
            return Uploader.createUploadTickFileDialog(activity);

        case 9:
            return Uploader.createUploadTwsDialog(activity);
        default:
        }
        // Reached by every id without a case, which all get no dialog.
        return null;
    }

}
