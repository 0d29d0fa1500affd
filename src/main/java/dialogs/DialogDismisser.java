/*
 * Dismisses every DialogFragment attached to a FragmentActivity's support fragment manager. It
 * does nothing for other activities, for ones that are finishing or destroyed, or when the
 * manager's state is already saved.
 */
package dialogs;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Closes the dialogs an activity shows as dialog fragments.
 */
public final class DialogDismisser {
    private DialogDismisser() {
    }

    public static void dismiss(Activity activity) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // Once the manager's state is saved, nothing is dismissed at all, even though the loop
        // below uses the dismiss that tolerates state loss.
        if (fm.isStateSaved()) {
            return;
        }
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
    }
}
