/*
 * Shows AsyncToast variants on a minimal BaseActivity and checks which UI appears. Each test
 * builds the activity, calls showAsyncToastSnackbar, and idles the main looper so the posted work
 * runs. It then finds views in the decor view or a fragment located by sheet. A toast with several
 * actions gives a snackbar whose close icon opens ActionsBottomSheetFragment. ACCOUNT_APPROVED
 * with no actions gives AccountApprovedDialog, and PendingPortalTasks gives
 * CqePendingTasksBottomSheetFragment.
 */
package cylerel.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import cylerel.activity.openaccount.AccountApprovedDialog;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.component.ActionsBottomSheetFragment;
import portal.PendingPortalTasks;
import toast.AsyncToast;

/** Async toasts reach the screen through BaseActivity.showAsyncToastSnackbar -> AsyncToastPresenter. */
@RunWith(RobolectricTestRunner.class)
public class AsyncToastPresenterTest {

    public static class ToastActivity extends BaseActivity<BaseSubscription> {
        @Override
        public void onCreateGuarded(Bundle savedInstanceState) {
            // The theme is set before the content view so that views added later are styled with
            // it.
            setTheme(R.style.AppTheme);
            setContentView(new FrameLayout(this));
        }
    }

    /**
     * Returns the first fragment of the given type among the support manager's top-level
     * fragments, or null. Child fragments are not searched.
     */
    private static Fragment sheet(ToastActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void severalActionsGoToTheActionsSheet() {
        ToastActivity activity = Robolectric.buildActivity(ToastActivity.class).setup().get();
        // The message carries HTML bold tags, and the two actions are listed in the order their
        // rows must appear.
        AsyncToast toast = new AsyncToast("Your <b>report</b> is ready", null, "REF-123", null,
                Arrays.asList(new AsyncToast.Action("Open", "https://localhost/report"),
                        new AsyncToast.Action("Later", "https://localhost/later")));

        activity.showAsyncToastSnackbar(toast);
        // Work posted to the main thread runs only once the looper is idled.
        ShadowLooper.idleMainLooper();

        View message = activity.getWindow().getDecorView().findViewById(R.id.messageText);
        assertNotNull("the action snackbar is shown", message);
        // The bold tags do not appear in the text, so the message is rendered from its markup
        // rather than shown raw.
        assertEquals("Your report is ready", ((TextView) message).getText().toString());

        // several actions (and a copy text): the close icon opens the sheet listing them
        activity.getWindow().getDecorView().findViewById(R.id.closeIcon).performClick();
        // Idles again so the sheet's fragment transaction is committed before it is looked up.
        ShadowLooper.idleMainLooper();
        Fragment sheet = sheet(activity, ActionsBottomSheetFragment.class);
        assertNotNull(sheet);
        ViewGroup rows = (ViewGroup) sheet.getView();
        // message, the two actions, copy
        assertEquals(4, rows.getChildCount());
        // Row 0 is the message, rows 1 and 2 are the actions in list order, and row 3 is the copy
        // row.
        assertEquals("Open", ((TextView) rows.getChildAt(1)).getText().toString());
        assertEquals("Later", ((TextView) rows.getChildAt(2)).getText().toString());
    }

    @Test
    public void accountApprovedWithoutActionsShowsItsDialog() {
        ToastActivity activity = Robolectric.buildActivity(ToastActivity.class).setup().get();
        // The fourth argument, ACCOUNT_APPROVED, together with an empty action list, picks the
        // dialog instead of a snackbar.
        activity.showAsyncToastSnackbar(new AsyncToast("Your account is approved", null, null, "ACCOUNT_APPROVED",
                Collections.<AsyncToast.Action>emptyList()));
        ShadowLooper.idleMainLooper();

        Fragment dialog = sheet(activity, AccountApprovedDialog.class);
        assertNotNull("the account approved dialog is shown", dialog);
        // A DialogFragment's content lives in its Dialog, so the text view is found there and not
        // in getView.
        TextView text = ((DialogFragment) dialog).getDialog().findViewById(R.id.text);
        assertEquals("Your account is approved", text.getText().toString());
    }

    @Test
    public void pendingPortalTasksOpenTheirSheet() {
        ToastActivity activity = Robolectric.buildActivity(ToastActivity.class).setup().get();
        // The second argument becomes serviceText and the fourth becomes the button label, as the
        // assertions below check.
        activity.showAsyncToastSnackbar(new PendingPortalTasks("pending_portal_tasks", "2 tasks wait",
                "https://localhost/portal", "Review tasks", Collections.<AsyncToast.Action>emptyList()));
        ShadowLooper.idleMainLooper();

        Fragment sheet = sheet(activity, CqePendingTasksBottomSheetFragment.class);
        assertNotNull(sheet);
        TextView text = sheet.getView().findViewById(R.id.serviceText);
        TextView button = sheet.getView().findViewById(R.id.viewTasksButton);
        assertEquals("2 tasks wait", text.getText().toString());
        assertEquals("Review tasks", button.getText().toString());
        // The button must have a click listener, not only a label.
        assertTrue(button.hasOnClickListeners());
    }
}
