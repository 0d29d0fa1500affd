/*
 * Fetches the Contact Us HTML through GetContactUsHtmlAction. On success it opens the page in the
 * activity's web app state under the contact-us title. On failure it asks the activity to show a
 * dialog, passing the error in a bundle under the key that createErrorDialog reads. The message
 * given at construction goes to the fetch wrapped in an EncryptedValue. Once the runnable
 * registered through setAction has run, dialogShown is set and both result callbacks do nothing.
 */
package cylerel.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import app.secure.EncryptedValue;

import cylerel.shared.util.BaseUIUtil;

import res.StringIds;

import strings.ResourceStrings;

import cylerel.activity.selectcontract.ResultCallback;

/**
 * Convenience action that tries to fetch the Contact Us content and shows it.
 * If unsuccessful an error dialog is shown.
 *
 * StatefulSubscriptionActivity is passed in constructor and later accessed via activityHolder
 */
public class ContactUsErrorTask extends StatefulSubscriptionActivity.ProgressState {

    public EncryptedValue errorDialogState;
    /**
     * Once true, fetch results that arrive late are dropped, so neither the page nor the error
     * dialog appears.
     */
    public boolean dialogShown;
    public StatefulSubscriptionActivity activityHolder;

    public ContactUsErrorTask(StatefulSubscriptionActivity activity) {
        this(activity, null);

    }

    /**
     * errorDialogMessage may be null, as the one-argument constructor passes it; it is wrapped as
     * given.
     */
    public ContactUsErrorTask(StatefulSubscriptionActivity activity, String errorDialogMessage){
        activity.super(true);
        activityHolder = activity;
        errorDialogState = new EncryptedValue(errorDialogMessage);
        setAction(new Runnable() {
            @Override
            public void run() {
                dialogShown = true;
                // Marking dialogShown before clearing the state keeps a callback that is still in
                // flight from acting after this point.
                activityHolder.clearStateAsync(ContactUsErrorTask.this);
            }
        });
    }

    public static Dialog createErrorDialog(Activity activity, Bundle bundle) {
        // Reads the same bundle key that onFailure stores the error under.
        String errorMessage = bundle.getString("contact.us.error");
        return BaseUIUtil.createMessageDialog(activity, errorMessage, null);
    }

    public static void runWithErrorState(StatefulSubscriptionActivity activity, String errorDialogMessage){
        new ContactUsErrorTask(activity, errorDialogMessage).startAction();
    }

    public static void runContactUs(StatefulSubscriptionActivity activity){
        new ContactUsErrorTask(activity).startAction();
    }

    @Override
    public void onRun() {
        ResultCallback writeAction = new ResultCallback() {
            @Override
            public void onSuccess(final Object result){
                showContactHtml((String) result);
            }

            @Override
            public void onFailure(final String error){
                if (!dialogShown){
                    // The state is cleared before the dialog is requested, and it is cleared even
                    // when no activity is attached and no dialog can be shown.
                    activityHolder.clearStateAsync(ContactUsErrorTask.this);
                    Activity activity = activityHolder.activity();
                    if (activity != null){
                        Bundle b = new Bundle();
                        b.putString("contact.us.error", error);
                        activity.showDialog(135, b);
                    }
                }
            }

            public void showContactHtml(final String result){
                if (!dialogShown){
                    activityHolder.clearStateAsync(ContactUsErrorTask.this);
                    activityHolder.getWebAppState().open(result, "contact_us.html", ResourceStrings.getString(StringIds.contact_us_title));
                }
            }
        };

        // The callback runs when the fetch finishes; onSuccess casts its result to the HTML
        // string.
        GetContactUsHtmlAction.start(errorDialogState, writeAction);
    }
}
