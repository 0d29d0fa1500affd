/*
 * Operations for showing, showing once, and dismissing an FYI dialog fragment from an activity,
 * for different triggers. openPendingFyi is only a shortcut for showDialogForState with
 * isNewIntent set to true.
 */
package cylerel.shared.fyi;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

public interface FyiDialogs {
	void dismissDialog(Activity activity);

	DialogFragment getDialog();

	void showDialogForRequest(Activity activity, int requestCode);

	void showDialogForState(Activity activity, boolean isNewIntent);

	void showDialogFromActivity(Activity activity);

	void showDialogOnce(Activity activity, boolean showIfDismissed);
	void showDialog(Activity activity);
	boolean isDialogShowing();

	/**
	 * Opens the FYI screen with the latest unread notification expanded.
	 */
	default void openPendingFyi(Activity activity) {
		showDialogForState(activity, true);
	}
}
