/*
 * Callers build the arguments with createFragmentBundle and set them on the fragment;
 * onCreateDialog reads them back into an AlertDialog whose buttons report to this fragment's
 * onClick. onClick, onCancel and onDismiss forward to the listener along with the id stored under
 * ID. The listener is a plain field and not part of the arguments, so a recreated fragment has no
 * listener until setOnAlertDialogFragmentListener is called again.
 */
package cylerel.shared.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A simple alert (title, message, up to two buttons) as a dialog fragment, so it survives
 * recreation. Its arguments come from createFragmentBundle; the listener hears button clicks,
 * cancel and dismiss with the dialog id.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * dialogId is the id from the arguments, or 0 when none were set; buttonId is the
     * DialogInterface button constant, such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public interface Listener {
        void onDialogDismissed(int dialogId, DialogInterface dialog);

        void onDialogCancelled(int dialogId, DialogInterface dialog);

        void onDialogButtonClicked(int dialogId, DialogInterface dialog, int buttonId);
    }

    /**
     * Argument keys written by createFragmentBundle and read by onCreateDialog and getDialogId;
     * the two sides must use the same keys.
     */
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String POSITIVE_BUTTON = "positiveButton";
    public static final String NEGATIVE_BUTTON = "negativeButton";
    public static final String CANCELABLE = "cancelable";

    private Listener m_listener;

    /**
     * The dialog is cancelable in this form.
     */
    public static Bundle createFragmentBundle(int dialogId, String title, String message,
                                              String positiveButton, String negativeButton) {
        return createFragmentBundle(dialogId, title, message, positiveButton, negativeButton, true);
    }

    /**
     * A null title, positive or negative label leaves that part out of the dialog, because
     * onCreateDialog sets each one only when it is non-null.
     */
    public static Bundle createFragmentBundle(int dialogId, String title, String message,
                                              String positiveButton, String negativeButton, boolean cancelable) {
        Bundle bundle = new Bundle();
        bundle.putInt(ID, dialogId);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        bundle.putString(POSITIVE_BUTTON, positiveButton);
        bundle.putString(NEGATIVE_BUTTON, negativeButton);
        bundle.putBoolean(CANCELABLE, cancelable);
        return bundle;
    }

    public void setOnAlertDialogFragmentListener(Listener listener) {
        m_listener = listener;
    }

    public Listener getOnAlertDialogFragmentListener() {
        return m_listener;
    }

    public int getDialogId() {
        Bundle args = getArguments();
        // getInt falls back to 0 when the key is missing, so a fragment without arguments and one
        // created with id 0 report the same id.
        return args != null ? args.getInt(ID) : 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so subclasses see the restored fragment state.
        onCreateGuarded(savedInstanceState);
    }

    /** Creation hook of the subclasses (run from onCreate, before the dialog is made). */
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the dialog gets no title, a null message and no buttons, and it stays
        // cancelable.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String title = args.getString(TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(args.getString(MESSAGE));
        String positive = args.getString(POSITIVE_BUTTON);
        if (positive != null) {
            builder.setPositiveButton(positive, this);
        }
        String negative = args.getString(NEGATIVE_BUTTON);
        if (negative != null) {
            builder.setNegativeButton(negative, this);
        }
        // The default of true also covers bundles written without the CANCELABLE key.
        setCancelable(args.getBoolean(CANCELABLE, true));
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clicking a button also dismisses the dialog, so onDialogDismissed follows this call.
        if (m_listener != null) {
            m_listener.onDialogButtonClicked(getDialogId(), dialog, which);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancelling a dialog also dismisses it, so the listener receives onDialogCancelled and
        // then onDialogDismissed.
        super.onCancel(dialog);
        if (m_listener != null) {
            m_listener.onDialogCancelled(getDialogId(), dialog);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDialogDismissed(getDialogId(), dialog);
        }
    }
}
