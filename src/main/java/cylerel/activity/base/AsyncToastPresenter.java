/*
 * Static helpers that present an async toast on a BaseActivity. A toast whose display rule equals
 * ACCOUNT_APPROVED, ignoring case, becomes an AccountApprovedDialog. Any other toast goes to
 * showSnackbar, which builds an ActionSnackbar whose layout, duration and actions depend on the
 * number of actions and on the copy text. showPendingPortalTask sends PendingPortalTasks of type
 * pending_portal_tasks to a bottom sheet and records that it was shown. All other toasts go
 * through showToastOrDialog. Message and action links open through AccountSession.
 */
package cylerel.activity.base;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import cylerel.activity.openaccount.AccountApprovedDialog;
import cylerel.app.R;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.AlertDialogFragment;
import cylerel.shared.ui.component.ActionSnackbar;
import cylerel.shared.ui.component.ActionsBottomSheetFragment;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.MobileTool;

import java.util.List;

import app.login.AccountSession;

import features.FeatureFlags;
import portal.PendingPortalTasks;

import toast.AsyncToast;

import util.StringUtils;

import utils.LogUtils;

public abstract class AsyncToastPresenter {

    public static void showAsyncToast(BaseActivity activity, AsyncToast data) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(data.displayRule())) {
            List<AsyncToast.Action> actions = data.actions();
            // A null or empty action list counts as zero actions.
            int size = LogUtils.isEmpty(actions) ? 0 : actions.size();

            // The first action's caption becomes the first button and its url is stored under
            // urlKey; the second action's caption becomes the second button. Example: with one
            // action, size is 1, so the second button gets null.
            Bundle bundle = AlertDialogFragment.createFragmentBundle(0,  null, data.message(),
                    size > 0 ? actions.get(0).caption() : null, size > 1 ? actions.get(1).caption() : null);
            bundle.putString(AccountApprovedDialog.Companion.urlKey(), size > 0 ? actions.get(0).url() : null);

            AccountApprovedDialog alertDialogFragment = new AccountApprovedDialog();
            alertDialogFragment.setArguments(bundle);
            alertDialogFragment.show(fm, null);
        } else {
            LogUtils.logError("Not impact build or ACCOUNT_APPROVED_DISPLAY_RULE missing. Showing old style toast.");
            showSnackbar(activity, data);
        }
    }

    public static void showSnackbar(BaseActivity activity,
            AsyncToast data) {
        // onlyOneAction is true with no actions, or with one action and no copy text. noWrap needs
        // no copy text and either no actions or a one-word first caption. Example: a single action
        // captioned "Open settings" with no copy text gives onlyOneAction true and noWrap false,
        // because the caption splits into two words.
        boolean hasCopyText = StringUtils.isNotEmpty(data.copyText());
        boolean onlyOneAction = data.actions().size() == 0 || (data.actions().size() == 1 && !hasCopyText);
        boolean noWrap = (data.actions().size() == 0 || data.actions().get(0).caption().split(" ").length == 1) && !hasCopyText;
        // If any action's url resolves to RELOGIN_LIVE, the snackbar is shown indefinitely instead
        // of for the default duration.
        int duration = anyReloginRequired(data.actions()) ? Snackbar.LENGTH_INDEFINITE : ActionSnackbar.defaultDuration;
        ActionSnackbar actionSnackbar = ActionSnackbar.create(activity.snackBarView(), duration, onlyOneAction, noWrap);
        CharSequence fromHtml = Html.fromHtml(data.message());
        final SpannableString spannable = new SpannableString(fromHtml);
        spannable.setSpan(new RelativeSizeSpan(0.9F), fromHtml.length(), spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionSnackbar.setMessage(spannable);

        // The message text is only clickable when the toast carries a url.
        if (StringUtils.isNotEmpty(data.url())) {
            actionSnackbar.getView().findViewById(R.id.snackbar_text).setOnClickListener(view -> {
                openSnackbarLink(data, view);
            });
        }
        if (hasCopyText) {
            actionSnackbar.setCopyable(true, data.copyText());
        }
        // One action gives an inline action button. Several actions, or one action plus copy text,
        // route the close button to the actions bottom sheet. No actions gives neither.
        if (data.actions().size() > 0 && onlyOneAction) {
            AsyncToast.Action action = data.actions().get(0);
            actionSnackbar.setAction(action.caption(), view -> openActionLink(action, view));
        } else if (!onlyOneAction) {
            actionSnackbar.setCloseListener(view -> showActionsSheet(activity, data, view));
        }
        actionSnackbar.show();
    }


    public static void openSnackbarLink(AsyncToast data, View view) {
        AccountSession.getInstance().openUrl(data.url(), true);
    }

    public static void openActionLink(AsyncToast.Action action, View view) {
        AccountSession.getInstance().openUrl(action.url(), true);
    }

    /**
     * Displays Actions Bottom Sheet.
     * @see ActionsBottomSheetFragment
     *
     * @param activity Parent activity
     * @param data received data from ASYNC TOAST
     * @param actionSnackbarView view causing the event
     */
    public static void showActionsSheet(BaseActivity activity, AsyncToast data, View actionSnackbarView) {
        ActionsBottomSheetFragment.Companion.show(activity, data);
    }

    /**
     * Any exception while parsing or resolving the url is logged and counts as not a relogin
     * action.
     */
    public static boolean isReloginAction(AsyncToast.Action action) {
        MobileTool t;
        try {
            t = MobileTool.getMobileToolByURI(Uri.parse(action.url()));
        } catch (Exception e) {
            LogUtils.logException(e);
            t = null;
        }
        return StringUtils.equalObjects(t, MobileTool.RELOGIN_LIVE);
    }

    public static boolean anyReloginRequired(List<AsyncToast.Action> actions) {
        // True when at least one action passes the filter; the cast is needed because the filter
        // predicate is untyped.
        return LogUtils.isNotEmpty(BaseUIUtil.filter(actions, action -> isReloginAction((AsyncToast.Action) action)));
    }

    /**
     * Checks the same rule as showAsyncToast, so non-approved toasts reach showSnackbar without
     * the error log.
     */
    public static void showToastOrDialog(BaseActivity activity, AsyncToast data) {
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(data.displayRule())) {
            showAsyncToast(activity, data);
        } else {
            showSnackbar(activity, data);
        }
    }

    /**
     * A PendingPortalTasks of any other type shows nothing at all. After the sheet is shown,
     * FeatureFlags is notified and the current time is stored in the user settings, if they exist.
     */
    public static void showPendingPortalTask(BaseActivity activity, AsyncToast data) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (data instanceof PendingPortalTasks) {
            PendingPortalTasks pendingPortalTasks = (PendingPortalTasks) data;
            if (StringUtils.equalStrings("pending_portal_tasks", pendingPortalTasks.type())) {
                Bundle args = new Bundle();
                args.putString("cqe.url", pendingPortalTasks.url());
                args.putString("cqe.message",
                        pendingPortalTasks.message());
                args.putString("cqe.linkcaption",
                        pendingPortalTasks.linkCaption());

                CqePendingTasksBottomSheetFragment dialogFragment =
                        new CqePendingTasksBottomSheetFragment();
                dialogFragment.setArguments(args);
                dialogFragment.show(fm, null);
                FeatureFlags.getInstance().onPendingTasksShown();
                AppSettings settings = UserPersistentStorage.instance;
                if (settings != null) {
                    settings.setTimestamp(System.currentTimeMillis());
                }
            }
        } else {
            showToastOrDialog(activity, data);
        }
    }

}
