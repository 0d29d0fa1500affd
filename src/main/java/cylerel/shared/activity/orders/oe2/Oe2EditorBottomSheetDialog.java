package cylerel.shared.activity.orders.oe2;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The order ticket's editor sheet (one ticket field at a time, Oe2EditorType); the screen shows it
 * under TAG.
 */
public class Oe2EditorBottomSheetDialog extends BottomSheetDialogFragment {
    public static final String TAG = "OrderEntryEditorBottomSheetDialog";

    /** Closes the screen's open editor sheet; false when none was open. */
    public static boolean dismissEditor(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }
        Fragment sheet = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG);
        if (sheet instanceof Oe2EditorBottomSheetDialog && sheet.isAdded()) {
            ((Oe2EditorBottomSheetDialog) sheet).dismiss();
            return true;
        }
        return false;
    }
}
