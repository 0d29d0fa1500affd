/*
 * Drives the close-all-positions screen's requests to the server. onSubscribe sends at most one
 * preview for the selected account at a time. The parsed reply is stored and then passed to the
 * activity on the UI thread. sendMessage raises the status dialog, and its reply either opens the
 * cost report link or finishes the activity. An error instead shows the error dialog, with the
 * message passed through a Bundle. The activity's dialog creation calls createStatusDialog and
 * createErrorDialog for the two dialog ids.
 */
package closepositions;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import account.Account;
import control.Control;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import dialogs.CapErrorDialog;
import handlers.BaseHandler;
import messages.AccountMessage;
import messages.BaseRequest;
import orders.CostReportResponse;
import orders.CostReportSource;
import orders.OrderMessageFactory;
import strings.ResourceStrings;

/**
 * The close-all-positions screen's subscription. On subscribe it asks the server for the close-all
 * preview of the selected account (once; the reply is kept and handed to the screen's
 * processInitialResponse). The messages the screen sends (cost report, submit) show the status
 * dialog (110) until the reply: a cost report opens its link, a submit closes the screen, an error
 * shows the error dialog (113) with the server's text.
 */
public class CloseAllPositionsSubscription extends BaseSubscription {
    public static final int STATUS_DIALOG = 110;
    public static final int ERROR_DIALOG = 113;
    public static final String ERROR_MESSAGE = "cap_error_message";

    /**
     * These fields are written from server reply callbacks and read from other code. volatile
     * makes those writes visible across threads.
     */
    public volatile CostReportResponse m_costReportResponse;
    public volatile boolean m_costReportPending;
    public volatile boolean m_previewRequested;

    public CloseAllPositionsSubscription(SubscriptionKey key) {
        super(key);
    }

    public CostReportResponse getCostReportResponse() {
        return m_costReportResponse;
    }

    public boolean isCostReportPending() {
        return m_costReportPending;
    }

    public void setCostReportPending(boolean pending) {
        m_costReportPending = pending;
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        Account account = Control.getInstance().getSelectedAccount();
        // With no account chosen, nothing is sent and the flag stays false, so a later subscribe
        // tries again.
        if (m_previewRequested || Account.isUnspecified(account)) {
            return;
        }
        // Set before sending, so a second subscribe while the request is in flight does not send
        // another preview.
        m_previewRequested = true;
        BaseRequest preview = OrderMessageFactory.createPreviewMessage(new CostReportSource(account.getId(), null, null));
        Control.getInstance().sendMessage(preview, new BaseHandler() {
            @Override public void onResponse(JSONObject response, AccountMessage msg) {
                final CostReportResponse r = new CostReportResponse(response);
                // Stored before posting to the UI, so getCostReportResponse has the reply even
                // when no activity is attached to receive it.
                m_costReportResponse = r;
                runOnUi(() -> {
                    Activity a = activity();
                    // If the activity is gone or does not implement the callbacks, the reply is
                    // only kept in the field.
                    if (a instanceof CloseAllPositionsCallbacks) {
                        ((CloseAllPositionsCallbacks) a).processInitialResponse(r);
                    }
                });
            }

            @Override public void onError(String message) {
                // Cleared so the next onSubscribe sends the preview again.
                m_previewRequested = false;
                getLogger().err("close all positions preview failed: " + message);
            }
        });
    }

    /** Sends a cost report or submit message, with the status dialog up until its reply. */
    public void sendMessage(BaseRequest message) {
        Activity a = activity();
        // Without an attached activity no dialog is shown, but the message is still sent.
        if (a != null) {
            a.showDialog(STATUS_DIALOG);
        }
        Control.getInstance().sendMessage(message, new BaseHandler() {
            @Override public void onResponse(JSONObject response, AccountMessage msg) {
                final CostReportResponse r = new CostReportResponse(response);
                runOnUi(() -> {
                    Activity act = activity();
                    // If the activity is gone by the time the reply arrives, nothing on screen is
                    // touched.
                    if (act == null) {
                        return;
                    }
                    act.removeDialog(STATUS_DIALOG);
                    String url = r.costReportUrl();
                    // A reply carrying a cost report URL opens it through ACTION_VIEW and leaves
                    // the screen open. Any other reply, such as a submit, closes the screen.
                    if (url != null) {
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        act.finish();
                    }
                });
            }

            @Override public void onError(final String message) {
                runOnUi(() -> {
                    Activity act = activity();
                    if (act == null) {
                        return;
                    }
                    act.removeDialog(STATUS_DIALOG);
                    Bundle args = new Bundle();
                    // The text travels in the dialog args under ERROR_MESSAGE, and
                    // createErrorDialog reads it back from there.
                    args.putString(ERROR_MESSAGE, message);
                    act.showDialog(ERROR_DIALOG, args);
                });
            }
        });
    }

    public Dialog createStatusDialog() {
        ProgressDialog dialog = new ProgressDialog(activity());
        dialog.setMessage(ResourceStrings.getString(R.string.WAIT));
        // Not cancelable, so it stays up until a reply handler removes STATUS_DIALOG.
        dialog.setCancelable(false);
        return dialog;
    }

    public Dialog createErrorDialog(Activity activity, Bundle bundle) {
        // Falls back to an empty message when the bundle is null or lacks ERROR_MESSAGE.
        return new CapErrorDialog(activity, bundle != null ? bundle.getString(ERROR_MESSAGE, "") : "");
    }
}
