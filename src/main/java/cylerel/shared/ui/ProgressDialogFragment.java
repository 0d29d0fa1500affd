/*
 * Shows an indeterminate progress dialog whose cancelability and message are stored in the
 * fragment's arguments, so they come back when the system recreates the fragment. Call init before
 * the fragment is shown; onCreateDialog reads back what init stored.
 */
package cylerel.shared.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A spinning progress dialog as a fragment (survives recreation). init sets whether the user may
 * cancel it and its message (null: none).
 */
public class ProgressDialogFragment extends DialogFragment {
    public static final String CANCELABLE = "cancelable";
    public static final String MESSAGE = "message";

    public void init(boolean cancelable, String message) {
        Bundle args = new Bundle();
        args.putBoolean(CANCELABLE, cancelable);
        args.putString(MESSAGE, message);
        setArguments(args);
        setCancelable(cancelable);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments (init never called), the dialog defaults to cancelable with no
        // message.
        boolean cancelable = args == null || args.getBoolean(CANCELABLE, true);
        String message = args != null ? args.getString(MESSAGE) : null;
        ProgressDialog dialog = new ProgressDialog(requireActivity(), 0);
        // A null message is shown as empty text.
        dialog.setMessage(message != null ? message : "");
        dialog.setIndeterminate(true);
        // Applies the stored setting to this instance; with no arguments this makes the dialog
        // cancelable.
        setCancelable(cancelable);
        return dialog;
    }
}
